-- 替身：存储过程包 CTP_PCKG_PMS，H2 别名指向 stub.CtpPckgPms（见该类说明）
create schema ctp_pckg_pms;
create alias ctp_pckg_pms.get_project_id for "stub.CtpPckgPms.getProjectId";
create alias ctp_pckg_pms.update_projectinfo for "stub.CtpPckgPms.updateProjectInfo";
create alias ctp_pckg_pms.update_projappl for "stub.CtpPckgPms.updateProjAppl";
create alias ctp_pckg_pms.clear_projappl for "stub.CtpPckgPms.clearProjAppl";
create alias ctp_pckg_pms.calculate_fp for "stub.CtpPckgPms.calculateFp";
create alias ctp_pckg_pms.calculate_bug for "stub.CtpPckgPms.calculateBug";
create alias ctp_pckg_pms.check_change for "stub.CtpPckgPms.checkChange";
create alias ctp_pckg_pms.get_dp2fp_rate for "stub.CtpPckgPms.getDp2fpRate";

-- 各版本德尔菲功能点折算率，未列出的版本为 1
create table ctp_pckg_pms.dp2fp_rate (version varchar2(100), rate number);
insert into ctp_pckg_pms.dp2fp_rate values ('2012年3月份版本', 1.2);
