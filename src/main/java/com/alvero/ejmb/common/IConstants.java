/*
 * Single-character codes naming which post permission to check: edit, close or delete.
 */
package com.alvero.ejmb.common;

/**
 * 
	权限检查类型：E-修改 C-关闭 D-删除
 */
public interface IConstants {

	public final char PERMIT_EDIT_POST = 'E';

	public final char PERMIT_CLOSE_POST = 'C';

	public final char PERMIT_DELETE_POST = 'D';

}
