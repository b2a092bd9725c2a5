/*
 * Adapts the shared SQL to SQL Server: init rewrites NOW() as GETDATE() in every public field
 * holding a non-null value, and getPageQuerySql emulates paging with nested TOP clauses.
 */
package com.alvero.ejmb.data.sql;

import com.alvero.ejmb.data.SqlAdapter;

import java.lang.reflect.Field;

public class SqlServerAdapter extends SqlAdapter {
	@Override
	public void init() throws Exception {
		Class<?> clazz = getClass();
		Field[] fs = clazz.getFields();
		Object fData = null;
		String fStr = null;
		for(int i=0; i<fs.length; i++){
			fData = fs[i].get(this);
			if(fData != null){
				fStr = fData.toString().replace("NOW()", "GETDATE()");
				fs[i].set(this, fStr);
			}
		}
	}

	@Override
	public String getPageQuerySql(StringBuilder dql, int page, int pageSize, int itemsCount) {
		// The first page only puts TOP pageSize after the first "select".
		if (page == 1) {
			int index = dql.indexOf("select") + 6;
			dql.insert(index, " TOP " + pageSize);
			return dql.toString();
		}
		
		int[] params = getPageQueryParams(page, pageSize, itemsCount);
		// Later pages need an "order by" in dql; ASC and DESC are swapped through the ASC1
		// placeholder so that both directions flip.
		String orderBy = dql.substring(dql.indexOf("order by"));
		String reversedOrderBy = orderBy.replace("ASC", "ASC1")
									.replace("DESC", "ASC")
									.replace("ASC1", "DESC");
		int index = dql.indexOf("select") + 6;
		dql.insert(index, " TOP " + params[1]);
		// The innermost query takes the first end rows, the middle one reverses the order and
		// keeps this page's rows from the tail, and the outer one restores the order.
		dql.insert(0, "select * from (select TOP " + params[0] + " * from (");
		dql.append(") page_a ").append(reversedOrderBy).append(") page_b ").append(orderBy);
		return dql.toString();
	}
	
	@Override
	protected int[] getPageQueryParams(int page, int pageSize, int itemsCount) {
		int[] params = new int[2];

		int end = page * pageSize;
		// With 40 items and 15 per page, page 3 has end 45 > 40, so it takes 40 % 15 = 10 rows,
		// while page 2 takes 15.
		if (end <= itemsCount) {
			params[0] = pageSize;
		} else {
			params[0] = itemsCount % pageSize;
			if (params[0] == 0) {
				params[0] = pageSize;
			}
		}
		params[1] = end;

		return params;
	}

}
