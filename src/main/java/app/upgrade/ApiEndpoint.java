/*
 * Maps each server request type to its relative path, kept in a public mutable field.
 */
package app.upgrade;

public enum ApiEndpoint {

    UPDATE("/Update/VersionQuery.ashx"),
    REPORT("/Report/UpdateReport.ashx");

    public String path = null;

    private ApiEndpoint(String path) {

        this.path = path;
    }
}
