package io.valnevo.model;

public final class R {
    private R() {}
}
