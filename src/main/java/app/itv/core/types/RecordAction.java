/*
 * Lists the actions ADD, DELETE, CLEAR and QUERY.
 */
package app.itv.core.types;

public enum RecordAction {

    ADD,DELETE,CLEAR,QUERY
}
