-- 替身库的样例数据：同步不会写入的行（用户与邮箱、当前版本、已知应用，以及投产信息提醒用的项目与投产批次）
insert into ctp.ctp_user values ('admin', 'admin@sdc.example');
insert into ctp.ctp_user values ('pm', 'pm@sdc.example');
insert into ctp.ctp_user values ('zhangsan', 'zhangsan/珠海测试部/软件开发中心/EXAMPLE');
insert into ctp.ctp_user values ('lisi', 'lisi/珠海测试部/软件开发中心/EXAMPLE');

-- 当前版本：今天在起止日期之间
insert into ctp.ams_version (version_id, version_name, vtype1, vtype2, serialno, balance_flag, begindate, enddate)
	values (1, '当前版本', '1', '1', '1', '0', to_char(sysdate-30, 'yyyy-mm-dd'), to_char(sysdate+30, 'yyyy-mm-dd'));

insert into ctp.ctp_pm_application (appl_id, appl_name, appl_sort, test_dept, test_team, dev_dept, status, engname_rpm, chsname_rpm)
	values (1, 'CBS:核心银行系统', '按应用', '珠海测试部', '测试一组', '软件开发一部', '0', 'CBS', '核心银行系统');
insert into ctp.ctp_pm_application (appl_id, appl_name, appl_sort, test_dept, test_team, dev_dept, status, engname_rpm, chsname_rpm)
	values (2, 'ATM:自助设备系统', '按应用', '珠海测试部', '测试二组', '软件开发二部', '0', 'ATM', '自助设备系统');

-- 当前版本的项目：101 缺 ATM 的投产信息，102 缺 CBS 的，103 系统测试尚未开始，104 的测试负责人没有邮箱，105 信息齐全
insert into ctp.ctp_pm_projectinfo (project_id, project_name, status, task_num, version, test_dept) values (101, '项目甲', '进行中', 'Z20260101', '当前版本', '珠海测试部');
insert into ctp.ctp_pm_projectinfo (project_id, project_name, status, task_num, version, test_dept) values (102, '项目乙', '进行中', 'Z20260102', '当前版本', '珠海测试部');
insert into ctp.ctp_pm_projectinfo (project_id, project_name, status, task_num, version, test_dept) values (103, '项目丙', '进行中', 'Z20260103', '当前版本', '珠海测试部');
insert into ctp.ctp_pm_projectinfo (project_id, project_name, status, task_num, version, test_dept) values (104, '项目丁', '进行中', 'Z20260104', '当前版本', '珠海测试部');
insert into ctp.ctp_pm_projectinfo (project_id, project_name, status, task_num, version, test_dept) values (105, '项目戊', '进行中', 'Z20260105', '当前版本', '珠海测试部');
insert into ctp.ctp_pm_projappl (projappl_id, project_id, projappl_name, testteam, appl_id) values (-1, 101, 'CBS:核心银行系统', '测试一组', 1);
insert into ctp.ctp_pm_projappl (projappl_id, project_id, projappl_name, testteam, appl_id) values (-2, 101, 'ATM:自助设备系统', '测试二组', 2);
insert into ctp.ctp_pm_projappl (projappl_id, project_id, projappl_name, testteam, appl_id) values (-3, 102, 'CBS:核心银行系统', '测试一组', 1);
insert into ctp.ctp_pm_projappl (projappl_id, project_id, projappl_name, testteam, appl_id) values (-4, 103, 'CBS:核心银行系统', '测试一组', 1);
insert into ctp.ctp_pm_projappl (projappl_id, project_id, projappl_name, testteam, appl_id) values (-5, 104, 'ATM:自助设备系统', '测试二组', 2);
insert into ctp.ctp_pm_projappl (projappl_id, project_id, projappl_name, testteam, appl_id) values (-6, 105, 'CBS:核心银行系统', '测试一组', 1);
insert into ctp.pm_testmanager (project_id, testername, testgroup, dept, type) values (101, 'zhangsan', '测试一组', '珠海测试部', '1');
insert into ctp.pm_testmanager (project_id, testername, testgroup, dept, type) values (102, 'lisi', '测试二组', '珠海测试部', '1');
insert into ctp.pm_testmanager (project_id, testername, testgroup, dept, type) values (103, 'lisi', '测试二组', '珠海测试部', '1');
insert into ctp.pm_testmanager (project_id, testername, testgroup, dept, type) values (104, 'wangwu', '测试三组', '珠海测试部', '1');
insert into ctp.pm_testmanager (project_id, testername, testgroup, dept, type) values (105, 'zhangsan', '测试一组', '珠海测试部', '1');
insert into ctp.pdm_plan (project_id, name, begindate, enddate) values (103, '系统测试', to_char(sysdate+10, 'yyyy-mm-dd'), to_char(sysdate+40, 'yyyy-mm-dd'));

-- 投产批次：(201,1) 与 (202,2) 的项目应用已不存在，202 已累计 7 次
insert into ctp.cms_app_release (project_id, app_id, deltime) values (101, 1, 0);
insert into ctp.cms_app_release (project_id, app_id, deltime) values (105, 1, 0);
insert into ctp.cms_app_release (project_id, app_id, deltime) values (201, 1, 0);
insert into ctp.cms_app_release (project_id, app_id, deltime) values (202, 2, 7);
