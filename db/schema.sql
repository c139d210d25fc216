-- 珠海测试部内部管理系统：后台同步程序用到的表与序列（Oracle DDL）
create schema ctp;

create sequence ctp.ctp_pm_sq_rpmsyn start with 1;
create sequence ctp.ctp_pm_sq_appl start with 1001;
create sequence ctp.ctp_pm_sq_parm start with 1;
create sequence ctp.ctp_pm_sq_projid start with 3001;
create sequence ctp.ctp_pm_sq_projapplid start with 1;
create sequence ctp.mailsql start with 1;

-- 同步步骤状态：1初始化 2进行中 0完成 3错误
create table ctp.rpm_syn_steps (
	step_name varchar2(30) primary key,
	status varchar2(2),
	syn_timestamp varchar2(19),
	lastupdatedate varchar2(10)
);
insert into ctp.rpm_syn_steps values ('SYN_VERSION', '0', null, '2011-01-01');
insert into ctp.rpm_syn_steps values ('SYN_APPLICATION', '0', null, '2011-01-01');
insert into ctp.rpm_syn_steps values ('SYN_PROJECTINFO', '0', null, '2011-01-01');

-- 待发邮件：status 0待发 1已发 2发送失败
create table ctp.gmss_sendtable (
	id number(12) primary key,
	sender varchar2(100),
	sendplace varchar2(100),
	receiver varchar2(200),
	rec_type number(12),
	status varchar2(1),
	failtimes number(12),
	timestamp1 timestamp,
	title varchar2(200),
	sendmemo varchar2(4000)
);

create table ctp.ams_version (
	version_id number(12) primary key,
	version_name varchar2(100),
	vtype1 varchar2(10),
	vtype2 varchar2(10),
	serialno varchar2(10),
	balance_flag varchar2(10),
	begindate varchar2(10),
	enddate varchar2(10)
);

create table ctp.ctp_pm_parameter (
	parm_id number(12) primary key,
	parm_type varchar2(30),
	parm_value varchar2(100),
	remark varchar2(100)
);

-- 各版本各应用的缺陷数标杆系数
create table ctp.ams_vapplication (
	appl_id number(12),
	version varchar2(100),
	ename varchar2(100),
	cname varchar2(200),
	cdpole number(14,2),
	ddpole number(14,2),
	cspole number(14,2),
	dspole number(14,2)
);

create table ctp.ctp_pm_application (
	appl_id number(12) primary key,
	appl_name varchar2(300),
	appl_sort varchar2(30),
	test_dept varchar2(100),
	test_team varchar2(100),
	dev_dept varchar2(100),
	status varchar2(2),
	syn_timestamp varchar2(19),
	engname_rpm varchar2(100),
	chsname_rpm varchar2(200)
);

create table ctp.ctp_pm_projectinfo (
	project_id number(12) primary key,
	project_name varchar2(300),
	status varchar2(30),
	icbc_num varchar2(100),
	task_num varchar2(100),
	version varchar2(100),
	coding_dept varchar2(100),
	test_dept varchar2(100),
	workpoint number(14,2),
	workpoint_sourse varchar2(30),
	sys_test_begin date,
	report_date date,
	lastversion_date date,
	proj_delphi_fp number(14,2),
	proj_function_fp number(14,2),
	dept_workpoint number(14,2),
	dept_delphi_fp number(14,2),
	dept_function_fp number(14,2),
	proj_app_fp number(14,2),
	dept_app_fp number(14,2),
	record_date date,
	syn_id number(12)
);

create table ctp.ctp_pm_projappl (
	projappl_id number(12) primary key,
	project_id number(12),
	projappl_name varchar2(300),
	testteam varchar2(100),
	workpoint number(14,2),
	workload number(14,2),
	tester varchar2(100),
	add_date varchar2(10),
	dev_dept varchar2(100),
	appl_id number(12),
	remarks varchar2(200),
	adjustcoef number(14,2),
	oribugnum number(14,2),
	newbugnum number(14,2),
	s_adjustcoef number(14,2),
	s_oribugnum number(14,2),
	s_newbugnum number(14,2),
	ori_fp number(14,2),
	ori_dp number(14,2),
	bakfield4 varchar2(100),
	syn_id number(12)
);

-- 项目测试部门与测试负责人：type 1主测 2协测
create table ctp.pm_testmanager (
	project_id number(12),
	testername varchar2(100),
	testgroup varchar2(100),
	dept varchar2(100),
	type varchar2(2),
	syn_id number(12)
);

create table ctp.riskms_milestone (
	project_id number(12),
	rely_flag number(12),
	risk_flag number(12)
);

create table ctp.dptool_sq (
	project_id number(12),
	status varchar2(2)
);

-- PDM计划时间点
create table ctp.pdm_plan (
	project_id number(12),
	name varchar2(100),
	begindate varchar2(10),
	begintask varchar2(300),
	enddate varchar2(10),
	endtask varchar2(300),
	taskno varchar2(100),
	pdm_id varchar2(100),
	optype varchar2(1),
	syn_id number(12),
	update_timestamp varchar2(19)
);

-- 应用投产批次信息
create table ctp.cms_app_release (
	project_id number(12),
	app_id number(12),
	deltime number(12) default 0,
	last_upd_uname varchar2(100),
	last_upd_tstamp varchar2(19),
	last_upd_host varchar2(100)
);

create table ctp.ctp_user (
	id varchar2(100) primary key,
	email varchar2(200)
);
