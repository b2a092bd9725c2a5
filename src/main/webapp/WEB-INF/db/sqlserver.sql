-- SQL Server schema
CREATE TABLE ejmb_group (groupID CHAR(1) PRIMARY KEY, groupName NVARCHAR(50) NOT NULL, rights NVARCHAR(500), updateTime DATETIME);
CREATE TABLE ejmb_user (userID NVARCHAR(50) PRIMARY KEY, nickname NVARCHAR(50), pwd NVARCHAR(100), email NVARCHAR(100), icq NVARCHAR(50), brief NVARCHAR(500), groupID CHAR(1) DEFAULT 'G' NOT NULL, state CHAR(1) DEFAULT 'N' NOT NULL, loginCount INT DEFAULT 0 NOT NULL, loginExpire BIGINT DEFAULT 0 NOT NULL, setpwdExpire BIGINT DEFAULT 0 NOT NULL, posts INT DEFAULT 0 NOT NULL, lastVisited DATETIME, createTime DATETIME, updateTime DATETIME);
CREATE TABLE ejmb_board (boardID INT IDENTITY PRIMARY KEY, boardName NVARCHAR(50) NOT NULL UNIQUE, brief NVARCHAR(500), moderator NVARCHAR(500), viewStyle NVARCHAR(50), createTime DATETIME, updateTime DATETIME);
CREATE TABLE ejmb_topic (topicID INT PRIMARY KEY, url NVARCHAR(500), title NVARCHAR(200), boardName NVARCHAR(50), visits INT DEFAULT 0 NOT NULL, replies INT DEFAULT 0 NOT NULL, state CHAR(1) DEFAULT 'N' NOT NULL, lastPostTime DATETIME, createTime DATETIME);
CREATE TABLE ejmb_reply (replyID INT IDENTITY PRIMARY KEY, topicID INT NOT NULL, remoteIP NVARCHAR(50), userID NVARCHAR(50), nickname NVARCHAR(50), area NVARCHAR(100), content NVARCHAR(4000), lifts INT DEFAULT 0 NOT NULL, state CHAR(1) DEFAULT 'N' NOT NULL, lastLiftTime DATETIME, createTime DATETIME, updateTime DATETIME);
CREATE TABLE ejmb_trash_box (topicID INT NOT NULL, replyID INT DEFAULT 0 NOT NULL, boardName NVARCHAR(50), topicTitle NVARCHAR(200), remoteIP NVARCHAR(50), deleteUser NVARCHAR(50), createTime DATETIME);
CREATE TABLE ejmb_moderator_log (logID INT IDENTITY PRIMARY KEY, userID NVARCHAR(50), groupName NVARCHAR(50), remoteIP NVARCHAR(50), boardName NVARCHAR(50), topicID INT, topicTitle NVARCHAR(200), replyID INT, action NVARCHAR(50), reason NVARCHAR(500), createTime DATETIME);
CREATE TABLE ejmb_report_log (logID INT IDENTITY PRIMARY KEY, remoteIP NVARCHAR(50), reportedUser NVARCHAR(50), boardName NVARCHAR(50), topicID INT, topicTitle NVARCHAR(200), replyID INT, reason NVARCHAR(500), createTime DATETIME);
CREATE TABLE ejmb_censor_log (logID INT IDENTITY PRIMARY KEY, remoteIP NVARCHAR(50), boardName NVARCHAR(50), topicID INT, topicTitle NVARCHAR(200), replyID INT, reason NVARCHAR(500), createTime DATETIME);
CREATE TABLE ejmb_visit_stat (statDate NVARCHAR(10) PRIMARY KEY, topics INT DEFAULT 0 NOT NULL, replies INT DEFAULT 0 NOT NULL, users INT DEFAULT 0 NOT NULL, visits INT DEFAULT 0 NOT NULL);
CREATE TABLE ejmb_backup_task (taskID INT IDENTITY PRIMARY KEY, inputFile NVARCHAR(500) NOT NULL, outputFile NVARCHAR(500) NOT NULL, runAt CHAR(1) NOT NULL, sendmail CHAR(1) DEFAULT 'N' NOT NULL, runMode CHAR(1), isOnlyFile CHAR(1), remark NVARCHAR(500), runStamp NVARCHAR(20), createTime DATETIME);
INSERT INTO ejmb_group(groupID,groupName,rights,updateTime) VALUES('A','管理员','',CURRENT_TIMESTAMP);
INSERT INTO ejmb_group(groupID,groupName,rights,updateTime) VALUES('M','版主','',CURRENT_TIMESTAMP);
INSERT INTO ejmb_group(groupID,groupName,rights,updateTime) VALUES('G','游客','',CURRENT_TIMESTAMP);
INSERT INTO ejmb_board(boardName,brief,createTime) VALUES('综合讨论','默认版块',CURRENT_TIMESTAMP);
