/*
 * Pairs each upgrade error constant with a six-digit code string and an exception class. Both are
 * held in public, non-final fields, so callers read them directly and could reassign them at run
 * time.
 */
package app.upgrade;

import app.upgrade.error.DownloadException;
import app.upgrade.error.NetworkException;
import app.upgrade.error.ServerException;
import app.upgrade.error.VersionException;

public enum UpgradeErrorCode {

    ExcBis("501100", NetworkException.class),
    ExcFile("501200", ServerException.class),
    ExcNet("501300", DownloadException.class),
    ExcSys("501400", VersionException.class),;
    public String code = null;
    public Class<? extends Exception> exceptionClass = null;

    private UpgradeErrorCode(String code, Class<? extends Exception> exceptionClass) {
        this.exceptionClass = exceptionClass;
        this.code = code;
    }
}
