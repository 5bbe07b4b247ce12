package app.upgrade.http.request;

import app.upgrade.error.NetworkException;

import e.a.a.a.y;

public interface ResponseParser {

    <T>T parse(y raw) throws NetworkException;
}
