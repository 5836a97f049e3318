/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable;

/**
 * A table: its metadata, columns and rows.
 */
public interface IDataTable {

	DataTableMetaData getMetaData();

	IDataTableColumn getColumn(int aIndex);

	long getRowCount();

	IDataTableRow getRow(long aIndex);
}
