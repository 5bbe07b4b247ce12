package app.upgrade;

public enum InstallState {
    INSTALL_EXIST,
    INSTALL_REQUEST,
    INSTALL_ERROR,
    INSTALLED,
    INSTALL_THIRD_PARTY;
}
