package syn.pdm;

/**
 * Plain data holder; start and finish dates are kept as unparsed strings.
 */
public class PlanTask {

	public String id; // 任务编号
	public String parentId; // 父任务ID
	public String name; // 任务名称
	public String parentName; // 项目名称
	public String latestBaseLineStart; // 开始日期
	public String latestBaseLineFinish; // 结束日期
}
