/*
 * Builds MySQL paging by appending "limit <offset>,<count>", with the offset first; page 3 with 15
 * rows per page gives "limit 30,15". Init changes no SQL.
 */
package com.alvero.ejmb.data.sql;

import com.alvero.ejmb.data.SqlAdapter;

public class MysqlAdapter extends SqlAdapter {
	@Override
	public void init() throws Exception {
	}
	
	@Override
	public String getPageQuerySql(StringBuilder dql, int page, int pageSize, int itemsCount){
		int[] params = getPageQueryParams(page, pageSize, itemsCount);
		dql.append(" limit ").append(params[0]).append(',').append(params[1]);
		return dql.toString();
	}
	
	@Override
	protected int[] getPageQueryParams(int page, int pageSize, int itemsCount){
		int[] params = new int[2];

		int offset = (page - 1) * pageSize;
		params[0] = offset;
		params[1] = pageSize;		
		
		return params;
	}

}
