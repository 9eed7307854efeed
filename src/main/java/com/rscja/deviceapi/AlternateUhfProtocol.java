package com.rscja.deviceapi;

/**
 * The same frames as DefaultUhfProtocol under the header C8 8C.
 */
public class AlternateUhfProtocol extends DefaultUhfProtocol {
    private static final AlternateUhfProtocol instance = new AlternateUhfProtocol();

    private AlternateUhfProtocol() {
        super(0xC8, 0x8C);
    }

    public static AlternateUhfProtocol getInstance() {
        return instance;
    }
}
