/*
 * Builds HSQLDB paging by appending "limit <pageSize> offset <(page-1)*pageSize>" to a query; page
 * 3 with 15 rows per page gives "limit 15 offset 30". Init changes no SQL.
 */
package com.alvero.ejmb.data.sql;

import com.alvero.ejmb.data.SqlAdapter;

public class HsqldbAdapter extends SqlAdapter {

	@Override
	public void init() throws Exception {
	}

	@Override
	public String getPageQuerySql(StringBuilder dql, int page, int pageSize,
			int itemsCount) {
		int[] params = getPageQueryParams(page, pageSize, itemsCount);
		dql.append(" limit ").append(params[0]).append(" offset ")
				.append(params[1]);
		return dql.toString();
	}

	@Override
	protected int[] getPageQueryParams(int page, int pageSize, int itemsCount) {
		int[] params = new int[2];

		int offset = (page - 1) * pageSize;
		params[0] = pageSize;
		params[1] = offset;

		return params;
	}

}
