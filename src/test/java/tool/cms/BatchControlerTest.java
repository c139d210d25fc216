/*
 * Runs BatchControler twice, then checks which cms_app_release rows remain, with their deltime
 * counts, and that four mails were queued over both runs.
 */
package tool.cms;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import syn.StandIns;

/** 提醒之后清理投产批次：项目应用已不在的行每次 deltime+1，遇到 7 的那次删除 */
public class BatchControlerTest extends StandIns {

	@Test
	public void countsOrphanReleasesAndDeletesAtSeven() throws Exception {
		BatchControler.main(new String[0]);
		BatchControler.main(new String[0]);

		assertEquals(Arrays.asList("101|1|0", "105|1|0", "201|1|2"),
				rows("select project_id, app_id, deltime from cms_app_release order by project_id"));
		assertEquals("4", one("select count(*) from gmss_sendtable"));
	}
}
