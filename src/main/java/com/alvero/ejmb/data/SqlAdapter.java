/*
 * Holds the application's SQL text as public, non-final string fields, grouped by table prefix,
 * which data-access classes read through their sqlAdapter reference and run as prepared statements
 * with '?' parameters. Timestamps such as createTime, updateTime and lastPostTime are set by the
 * database's NOW() rather than bound by callers. Topics and replies are only marked with state 'R'
 * by the *_Delete strings; the *_Remove strings, and the TrashBox_Remove* strings for 'R' rows
 * with no trash-box entry, delete them physically. Several strings end mid-clause, with 'in' or an
 * open parenthesis, and are valid SQL only after a caller appends the rest, as StatDAO does for
 * VisitStat_AdminUsers.
 */
package com.alvero.ejmb.data;

/**
 * 数据库SQL语句的抽象适配类
 */
public abstract class SqlAdapter {
	/** 用户组-根据ID修改权限设定数据 */
	public String Group_ModRights = "update ejmb_group set rights=?,updateTime=NOW() where groupID=?";
	/** 用户组-获取所有用户组数据 */
	public String Group_SelectAll = "select * from ejmb_group";
	
	/** 用户-新建用户 */
	public String User_Insert = "insert into ejmb_user(userID,nickname,pwd,email,icq,brief,groupID,state,lastVisited,createTime) values(?,?,?,?,?,?,?,?,NOW(),NOW())";
	/** 用户-自身设定修改 */
	public String User_Update = "update ejmb_user set nickname=?,email=?,icq=?,brief=?,updateTime=NOW() where userID=?";
	/** 用户-管理员对用户资料修改 */
	public String User_ModInfo = "update ejmb_user set nickname=?,email=?,icq=?,brief=?,groupID=?,updateTime=NOW() where userID=?";
	/** 用户-用户登录获取详细信息 */
	public String User_Login = "select pwd,state,loginCount,updateTime,nickname,groupID,lastVisited from ejmb_user where userID=?";
	/** 用户-用户快速登录校验信息 */
	public String User_QuickLogin = "select loginExpire,nickname,groupID,lastVisited,state from ejmb_user where userID=?";
	/** 用户-用户修改登录密码-自身密码变更 */
	public String User_ModPasswd = "update ejmb_user set pwd=?,loginCount=0,updateTime=NOW() where userID=?";
	/** 用户-修改用户最近访问时间 */
	public String User_ModLastVisited = "update ejmb_user set lastVisited=NOW() where userID=?";
	/** 用户-修改登录计数 */
	public String User_ModLoginCount = "update ejmb_user set loginCount=?,updateTime=NOW() where userID=?";
	/** 用户-快速登录设定控制 */
	public String User_ModLoginExpire = "update ejmb_user set loginCount=?,loginExpire=?,lastVisited=NOW(),updateTime=NOW() where userID=?";
	/** 用户-清除登录标记 */
	public String User_ClearLoginExpire = "update ejmb_user set loginExpire=?,updateTime=NOW() where userID=?";
	/** 用户-修改找回密码标记 */
	public String User_ModSetpwdExpire = "update ejmb_user set setpwdExpire=? where userID=?";
	/** 用户-删除指定用户数据 */
	public String User_Delete = "delete from ejmb_user where userID=?";
	/** 用户-清除过期无用用户记录 */
	public String User_CleanExpired = "delete from ejmb_user where lastVisited < ? and posts = 0";
	/** 用户-获取指定用户信息 */
	public String User_Select = "select * from ejmb_user where userID=?";
	/** 用户-检测用户ID是否已存在 */
	public String User_IsExistedID = "select COUNT(*) from ejmb_user where userID=?";
	/** 用户-检测邮箱是否已存在 */
	public String User_IsExistedMail = "select COUNT(*) from ejmb_user where email=?";
	/** 用户-根据ID获取注册邮箱 */
	public String User_GetMailFromID = "select email from ejmb_user where userID=?";
	/** 用户-根据注册邮箱获取用户ID */
	public String User_GetIDFromMail = "select userID from ejmb_user where email=?";
	/** 用户-获取用户找回密码邮件过期时间 */
	public String User_GetSetpwdExpire = "select setpwdExpire from ejmb_user where userID=?";
	/** 用户-获取所有用户数据 */
	public String User_GetAll = "select * from ejmb_user order by createTime";
	/** 用户-获取举报处理的用户信息 */
	public String User_GetReportHandler = "select userID,email from ejmb_user where state<>'A' and state<>'S' and (groupID='A'";
	/** 用户-修改用户状态 */
	public String User_ModState = "update ejmb_user set state=?,updateTime=NOW()";
	
	/** 版块-新建版块 */
	public String Board_Insert = "insert into ejmb_board(boardName,createTime) values(?,NOW())";
	/** 版块-修改版块信息 */
	public String Board_Update = "update ejmb_board set brief=?,viewStyle=?,updateTime=NOW() where boardName=?";
	/** 版块-检查版块名称是否已存在 */
	public String Board_IsExistedName = "select COUNT(*) from ejmb_board where boardName=?";
	/** 版块-获取所有版块信息 */
	public String Board_SelectAll = "select * from ejmb_board order by createTime";
	/** 版块-修改版主 */
	public String Board_ModModerator = "update ejmb_board set moderator=?,updateTime=NOW() where boardName=?";
	/** 版块-删除版块 */
	public String Board_Delete = "delete from ejmb_board where boardName=?";
	/** 版块-获取所有有效主题统计信息 */
	public String Board_StatTopics = "select boardName,COUNT(topicID) as topics,SUM(replies) as posts,MAX(topicID) as lastTopicID from ejmb_topic where state <> 'R' group by boardName";
	/** 版块-指定日期之后的主题数 */
	public String Board_StatTodayTopics = "select boardName,COUNT(topicID) as topics from ejmb_topic where createTime > ? and state <> 'R' group by boardName";
	/** 版块-指定日期之后的回复数 */
	public String Board_StatTodayReplies = "select a.boardName,COUNT(b.replyID) as replies from ejmb_topic a, ejmb_reply b where a.topicID = b.topicID and b.createTime > ? and a.state <> 'R' and b.state <> 'R' group by a.boardName";
	/** 主题-获取最新帖子 */
	public String Board_GetLastTopic = "select boardName,topicID,title,lastPostTime from ejmb_topic where topicID in";
	/** 版块-删除版块下所有主题 */
	public String Board_RemoveTopics = "delete from ejmb_topic where boardName=?";
	/** 版块-删除版块下垃圾箱中的数据 */
	public String Board_RemoveTrashs = "delete from ejmb_trash_box where boardName=?";
	/** 版块-转移版块下主题到新版块中 */
	public String Board_MoveTopics = "update ejmb_topic set boardName=? where boardName=?";
	/** 版块-将回收站内内容所属版块改为新版块 */
	public String Board_MoveTrashs = "update ejmb_trash_box set boardName=? where boardName=?";

	/** 主题-创建主题数据 */
	public String Topic_Insert = "insert into ejmb_topic(topicID,url,title,boardName,lastPostTime,createTime) values(?,?,?,?,NOW(),NOW())";
	/** 主题-更新主题数据 */
	public String Topic_Update = "update ejmb_topic set url=?,title=?,boardName=? where topicID = ?";
	/** 主题-设定主题状态 */
	public String Topic_ModState = "update ejmb_topic set state=? where topicID = ?";
	/** 主题-删除主题数据 */
	public String Topic_Delete = "update ejmb_topic set state='R' where topicID = ?";
	/** 主题-删除主题数据 */
	public String Topic_Remove = "delete from ejmb_topic where topicID = ?";
	/** 主题-获取版块下的主题记录 */
	public String Topic_GetList = "select boardName,topicID,url,title,visits,replies,lastPostTime,createTime,state from ejmb_topic where boardName = ? and state <> 'R'";
	/** 主题-获取版块下的有效主题记录数 */
	public String Topic_GetCount = "select COUNT(*) from ejmb_topic where boardName = ? and state <> 'R'";
	/** 主题-获取管理操作所需信息 */
	public String Topic_GetManageInfo = "select state from ejmb_topic where topicID = ?";
	/** 主题-获取检索范围内的主题记录 */
	public String Topic_Search = "select boardName,topicID,title,visits,replies,state,createTime from ejmb_topic where state <> 'R'";
	/** 主题-获取检索范围内的主题记录数 */
	public String Topic_QueryCount = "select COUNT(*) from ejmb_topic where state <> 'R'";
	/** 主题-获取管理页面上主题的信息 */
	public String Topic_Select = "select title,url,boardName,replies,createTime,state from ejmb_topic where topicID = ?";
	/** 主题-获取日志所需的主题信息 */
	public String Topic_GetLogInfo = "select topicID,boardName,title from ejmb_topic where topicID in";
	/** 主题-更新主题数 - 将审核中的主题的回复数达到阀值的主题状态修改为审核完成 */
	public String Topic_CheckReplies = "update ejmb_topic set state='C' where state = 'N' and replies >= ?";
	/** 主题-发表评论后更新主题信息 */
	public String Topic_ModLastPost = "update ejmb_topic set replies=replies+1,lastPostTime=NOW() where topicID = ?";
	/** 主题-恢复评论后更新主题评论数 */
	public String Topic_IncReplies = "update ejmb_topic set replies=replies+1 where topicID = ?";
	/** 主题-删除评论后更新主题评论数 */
	public String Topic_DecReplies = "update ejmb_topic set replies=replies-1 where topicID = ?";
	/** 主题-访问主题页面 */
	public String Topic_IncVisits = "update ejmb_topic set visits=visits+1 where topicID = ?";
	/** 主题-统计已审核评论数 */
	public String Topic_StatReplies = "select COUNT(replyID) as replies, MAX(createTime) as lastPostTime from ejmb_reply where topicID = ? and state = 'N'";
	/** 主题-根据评论数据变更主题统计信息 */
	public String Topic_ModReplies = "update ejmb_topic set replies=?,lastPostTime=? where topicID = ?";
	/** 主题-获取主题页面主题信息 */
	public String Topic_GetListBySpec = "select boardName,topicID,url,title,visits,replies,createTime from ejmb_topic where state <> 'R'";
	/** 主题-获取主题页面主题数量 */
	public String Topic_GetCountBySpec = "select COUNT(*) from ejmb_topic where state <> 'R'";
	/** 主题-统计所有主题的评论数信息 */
	public String Topic_StatAllReplies = "update ejmb_topic set replies=(select COUNT(*) from ejmb_reply where ejmb_reply.state <> 'R' and ejmb_reply.topicID = ejmb_topic.topicID)";

	/** 评论-添加评论数据 */
	public String Reply_Insert = "insert into ejmb_reply(topicID,remoteIP,userID,nickname,area,content,createTime,lastLiftTime) values(?,?,?,?,?,?,NOW(),NOW())";
	/** 评论-修改评论内容 */
	public String Reply_Update = "update ejmb_reply set content=?,nickname=?,updateTime=NOW() where replyID = ?";
	/** 评论-统计评论数 */
	public String Reply_GetCount = "select COUNT(*) from ejmb_reply where topicID = ? and state <> 'R'";
	/** 评论-主题页面查看评论信息 */
	public String Reply_GetList = "select replyID,content,state,lastLiftTime,lifts,createTime,userID,remoteIP,nickname,area from ejmb_reply where topicID = ? and state <> 'R'";
	/** 评论-管理页面获取所有评论数量 */
	public String Reply_GetAllCount = "select COUNT(*) from ejmb_reply where topicID = ?";
	/** 评论-管理页面查看评论信息 */
	public String Reply_GetAllList = "select replyID,content,state,lastLiftTime,lifts,createTime,userID,remoteIP,nickname,area from ejmb_reply where topicID = ?";
	/** 评论-获取评论在主题里的排位序号 */
	public String Reply_GetSeqno = "select COUNT(*) from ejmb_reply where topicID = ? and replyID > ?";
	/** 评论-获取指定评论的信息 */
	public String Reply_Select = "select * from ejmb_reply where replyID = ?";
	/** 评论-获取管理页面评论信息 */
	public String Reply_GetLogInfo = "select a.topicID,a.boardName,a.title,b.userID,b.remoteIP from ejmb_topic a, ejmb_reply b where a.topicID = b.topicID and b.replyID = ?";
	/** 评论-删除评论数据 */
	public String Reply_Delete = "update ejmb_reply set state='R' where replyID = ?";
	/** 评论-删除评论数据 */
	public String Reply_Remove = "delete from ejmb_reply where replyID = ?";
	/** 评论-欣赏 */
	public String Reply_Lift = "update ejmb_reply set lifts=lifts+1,lastLiftTime=NOW() where replyID = ?";
	/** 评论-设定评论状态 */
	public String Reply_ModState = "update ejmb_reply set state=? where replyID = ?";
	/** 评论-获取检索范围内的评论 */
	public String Reply_Search = "select a.boardName,a.topicID,a.title,a.visits,a.replies,a.state,b.replyID,b.userID,b.remoteIP,b.createTime from ejmb_topic a, ejmb_reply b where a.topicID = b.topicID and a.state <> 'R' and b.state <> 'R'";
	/** 评论-获取检索范围内的评论数量 */
	public String Reply_QueryCount = "select COUNT(*) from ejmb_topic a, ejmb_reply b where a.topicID = b.topicID and a.state <> 'R' and b.state <> 'R'";

	/** 回收箱-保存删除数据 */
	public String TrashBox_Insert = "insert into ejmb_trash_box(topicID,replyID,boardName,topicTitle,remoteIP,deleteUser,createTime) values(?,?,?,?,?,?,NOW())";
	/** 回收箱-恢复删除数据 */
	public String TrashBox_Delete = "delete from ejmb_trash_box where topicID=? and replyID=?";

	/** 回收箱-清除过期无用回收记录 */
	public String TrashBox_CleanExpired = "delete from ejmb_trash_box where createTime < ?";
	/** 回收箱-清除回收站里的过时删除主题 */
	public String TrashBox_RemoveTopic = "delete from ejmb_topic where state = 'R' and (not exists (select * from ejmb_trash_box where ejmb_trash_box.topicID=ejmb_topic.topicID))";
	/** 回收箱-清除回收站里的过时删除评论 */
	public String TrashBox_RemoveReply = "delete from ejmb_reply where state = 'R' and (not exists (select * from ejmb_trash_box where ejmb_trash_box.topicID=ejmb_reply.topicID and ejmb_trash_box.replyID=ejmb_reply.replyID))";

	/** 版主日志-插入新的管理操作数据 */
	public String ModerateLog_Insert = "insert into ejmb_moderator_log(userID,groupName,remoteIP,boardName,topicID,topicTitle,replyID,action,reason,createTime) values(?,?,?,?,?,?,?,?,?,NOW())";
	/** 版主日志-删除过时管理数据 */
	public String ModerateLog_Delete = "delete from ejmb_moderator_log where createTime < ?";

	/** 举报日志-插入新的举报数据 */
	public String ReportLog_Insert = "insert into ejmb_report_log(remoteIP,reportedUser,boardName,topicID,topicTitle,replyID,reason,createTime) values(?,?,?,?,?,?,?,NOW())";
	/** 举报日志-删除过时举报数据 */
	public String ReportLog_Delete = "delete from ejmb_report_log where createTime < ?";

	/** 审核日志-插入新的审核数据 */
	public String CensorLog_Insert = "insert into ejmb_censor_log(remoteIP,boardName,topicID,topicTitle,replyID,reason,createTime) values(?,?,?,?,?,?,NOW())";
	/** 审核日志-删除过时审核记录 */
	public String CensorLog_Delete = "delete from ejmb_censor_log where createTime < ?";

	/** 统计信息-获取主题总访问数 */
	public String VisitStat_GetTopicVisits = "select SUM(visits) from ejmb_topic";
	/** 统计信息-获取总主题数 */
	public String VisitStat_GetTopics = "select COUNT(*) from ejmb_topic";
	/** 统计信息-获取总评论数 */
	public String VisitStat_GetReplies = "select SUM(replies) from ejmb_topic";
	/** 统计信息-获取总用户数 */
	public String VisitStat_GetUsers = "select COUNT(*) from ejmb_user";

	/** 统计信息-插入指定日期的统计数据 */
	public String VisitStat_Insert = "insert into ejmb_visit_stat(statDate,topics,replies,users,visits) values(?,?,?,?,?)";
	/** 统计信息-删除指定日期的统计数据 */
	public String VisitStat_Delete = "delete from ejmb_visit_stat where statDate=?";
	/** 统计信息-查看编年统计页面 */
	public String VisitStat_GetList = "select ym, MAX(topics) tc, MAX(replies) rc, MAX(users) uc, MAX(visits) vc from (select LEFT(statDate,7) ym,topics,replies,users,visits from ejmb_visit_stat) a group by ym order by ym ASC";
	/** 统计信息-获取总月份数 */
	public String VisitStat_GetMonths = "select ym from (select LEFT(statDate,7) ym from ejmb_visit_stat) a group by ym";
	/** 统计信息-获取近30天内的最热版块 */
	public String VisitStat_30DaysTopBoards = "select boardName, COUNT(*) ct from ejmb_topic where createTime >= ? and state <> 'R' group by boardName order by ct DESC";
	/** 统计信息-获取近30天内的最热主题-按访问 */
	public String VisitStat_TopVisitsTopics = "select boardName,topicID,title,visits from ejmb_topic where createTime >= ? and state <> 'R' order by visits DESC";
	/** 统计信息-获取近30天内的最热主题-按回复 */
	public String VisitStat_TopRepliesTopics = "select boardName,topicID,title,replies from ejmb_topic where createTime >= ? and state <> 'R' order by replies DESC";
	/** 统计信息-获取管理用户信息 */
	public String VisitStat_AdminUsers = "select userID,nickname,groupID,lastVisited,createTime from ejmb_user where groupID='A' or groupID='S' or userID in";

	/** 备份任务-新增备份任务 */
	public String BackupTask_Insert = "insert into ejmb_backup_task(inputFile,outputFile,runAt,sendmail,runMode,isOnlyFile,remark,runStamp,createTime) values(?,?,?,?,?,?,?,?,NOW())";
	/** 备份任务-修改备份任务 */
	public String BackupTask_Update = "update ejmb_backup_task set inputFile=?,outputFile=?,runAt=?,sendmail=?,runMode=?,isOnlyFile=?,remark=?,runStamp=? where taskID=?";
	/** 备份任务-设置备份任务最后执行时间标记 */
	public String BackupTask_ModStamp = "update ejmb_backup_task set runStamp=? where taskID=?";
	/** 备份任务- 删除任务 */
	public String BackupTask_Delete = "delete from ejmb_backup_task where taskID=?";
	/** 备份任务-获取指定备份任务信息 */
	public String BackupTask_Select = "select * from ejmb_backup_task where taskID=?";
	/** 备份任务-获取所有备份任务信息 */
	public String BackupTask_GetAllList = "select * from ejmb_backup_task";
	/** 备份任务-根据执行时刻获取备份任务列表数据 */
	public String BackupTask_GetListByRunAt = "select * from ejmb_backup_task where runAt=?";

	/**
	 * Protected, so only subclasses and classes in this package can create an adapter. Every SQL
	 * field already holds its default text from its field initialiser before any subclass
	 * constructor body runs. A subclass can therefore replace individual strings, for example in
	 * its constructor or in init, and every DAO that later reads that field through the adapter
	 * gets the replaced text.
	 */
	protected SqlAdapter() {
	}

	/**
	 * Database-specific setup supplied by the concrete adapter. It is declared to throw any
	 * Exception, so the caller must catch or propagate checked failures. The two abstract paging
	 * methods below complete the contract; StatDAO, for example, calls getPageQuerySql with page
	 * 1, page size 15 and row count 15 to get a paged form of its top-topic queries.
	 */
	public abstract void init() throws Exception;

	/**
	 * 根据不同的数据类型，生成适合的分页用SQL语句
	 * 
	 * @param sql
	 *            原SQL语句块
	 * @param pageNo
	 *            当前页号
	 * @param pageSize
	 *            当前页记录数
	 * @param rowCount
	 *            数据总数
	 * @return 修改以后的SQL语句
	 */
	public abstract String getPageQuerySql(StringBuilder sql, int pageNo,
			int pageSize, int rowCount);

	/**
	 * 分页校验并修正
	 * 
	 * @param pageNo
	 *            初始页号
	 * @param pageSize
	 *            每页记录数
	 * @param rowCount
	 *            数据总数
	 * @return 校验修正后的分页基本参数
	 */
	protected abstract int[] getPageQueryParams(int pageNo, int pageSize,
			int rowCount);
}
