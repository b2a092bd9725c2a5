/*
 * Adapts the shared SQL text to Oracle at init and builds ROWNUM-based paging. init runs in a
 * fixed order. First, insert statements get their sequence-generated key columns. Then the
 * visit-stat queries have LEFT rewritten. Last, every public field with a non-null value is
 * replaced by its string form, with NOW() turned into SYSDATE. getPageQuerySql nests the query
 * twice so that ROWNUM can bound both ends of the page.
 */
package com.alvero.ejmb.data.sql;

import com.alvero.ejmb.data.SqlAdapter;

import java.lang.reflect.Field;

/**
 * <dl><dt> 功能概述 </dt><dd>
 * <pre>
 * Oracle 数据适配器
 * 1. 插入语句中添加 Sequences
 * 2. 统计语句中的 LEFT 替换为 SUBSTR
 * 3. 所有语句中的 NOW() 替换为 SYSDATE
 * </pre>
 * </dd></dl>
 *
 */
public class OracleAdapter extends SqlAdapter {
	@Override
	public void init() throws Exception {
		Board_Insert = addSeqToInsertSql(Board_Insert, "boardID", "ejmb_board_seq");
		Topic_Insert = addSeqToInsertSql(Topic_Insert, "topicID", "ejmb_topic_seq");
		Reply_Insert = addSeqToInsertSql(Reply_Insert, "replyID", "ejmb_reply_seq");
		
		ModerateLog_Insert = addSeqToInsertSql(ModerateLog_Insert, "logID", "ejmb_moderator_log_seq");
		ReportLog_Insert = addSeqToInsertSql(ReportLog_Insert, "logID", "ejmb_report_log_seq");
		CensorLog_Insert = addSeqToInsertSql(CensorLog_Insert, "logID", "ejmb_censor_log_seq");
		BackupTask_Insert = addSeqToInsertSql(BackupTask_Insert, "taskID", "ejmb_backup_task_seq");
		
		// Turns "LEFT(x,n)" into "SUBSTR(x,1,n)", the first n characters.
		VisitStat_GetList = VisitStat_GetList.replaceAll("LEFT\\(([^,]+),", "SUBSTR($1,1,");
		VisitStat_GetMonths = VisitStat_GetMonths.replaceAll("LEFT\\(([^,]+),", "SUBSTR($1,1,");
		
		//将所有语句中的 NOW() 替换为 SYSDATE
		Class<?> clazz = getClass();
		// getFields returns public fields, including inherited ones, so this pass covers the SQL
		// strings declared in SqlAdapter, including those just rewritten above.
		Field[] fs = clazz.getFields();
		Object fData = null;
		String fStr = null;
		for(int i=0; i<fs.length; i++){
			fData = fs[i].get(this);
			if(fData != null){
				fStr = fData.toString().replace("NOW()", "SYSDATE");
				fs[i].set(this, fStr);
			}
		}
		
	}
	
	/**
	 * 根据数据表（Oralce）主键增长的方式，<br/>
	 * 修改 insert 脚本，插入语句中添加 Sequences
	 * 
	 * @param insertSql insert sql脚本
	 * @param idColumn 主键列名
	 * @param seqName sequences 的名称
	 * 
	 * @return
	 */
	public String addSeqToInsertSql(String insertSql, String idColumn, String seqName) {
		StringBuilder dqlSql = new StringBuilder(insertSql);
		// The first "(" must open the column list, and the text must contain "values(" in lower
		// case with no space; e.g. "insert into t(a) values(?)" becomes "insert into t(boardID,a)
		// values(ejmb_board_seq.NEXTVAL,?)".
		int index = dqlSql.indexOf("(") + 1;
		dqlSql.insert(index, idColumn + ",");
		index = dqlSql.indexOf("values(") + 7;
		dqlSql.insert(index, seqName + ".NEXTVAL,");
		return dqlSql.toString();
	}
	
	@Override
	public String getPageQuerySql(StringBuilder dql, int page, int pageSize,
			int itemsCount) {
		int[] params = getPageQueryParams(page, pageSize, itemsCount);
		dql.insert(0, "select * from (select page_a.*, ROWNUM as page_row from (");
		dql.append(") page_a where ROWNUM <= ").append(params[0])
		.append(") where page_row > ").append(params[1]);
		return dql.toString();
	}

	@Override
	protected int[] getPageQueryParams(int page, int pageSize, int itemsCount) {
		int[] params = new int[2];

		// Page 3 of 15 gives ROWNUM <= 45 and page_row > 30, that is rows 31 to 45.
		int end = page * pageSize;
		params[0] = end;
		params[1] = end - pageSize;

		return params;
	}

}
