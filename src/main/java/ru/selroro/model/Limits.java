/*
 * Gathers fixed numeric caps for document, stamp, signature and passport data as public constants.
 * They cover character lengths, item counts, byte sizes and pixel dimensions. The class holds no
 * state of its own.
 */
package ru.selroro.model;

/** Ограничения размеров полей и данных. */
public final class Limits {
    public static final int NUMBER = 20;
    public static final int ORG = 80;
    public static final int POSITION = 60;
    public static final int SUBJECT = 140;
    public static final int BODY = 2400;
    public static final int MAX_SIGNATURES = 4;
    public static final int MAX_STAMPS = 6;
    public static final int SIG_INTS = 900;
    public static final int SIG_MIN_POINTS = 8;
    public static final int STAMP_ORG = 60;
    public static final int STAMP_TEXT = 44;
    /**
     * Byte counts; 24_000 is 24000, since Java allows underscores as digit grouping in number
     * literals.
     */
    public static final int STAMP_PNG_BYTES = 24_000;
    public static final int STAMP_PNG_MAX_SIDE = 256;
    public static final int STAMPS_PENDING_PER_PLAYER = 5;

    // Паспорт: короткие id полей формы, текстовые значения и ассеты.
    public static final int PASSPORT_KEY = 24;   // id поля формы шаблона
    public static final int PASS_FIELD_VALUE = 60;
    public static final int PASS_NAME = 60;      // ФИО держателя
    public static final int PHOTO_BYTES = 16_000; // фото-ассет
    public static final int PHOTO_W = 96;
    public static final int PHOTO_H = 128;
    public static final int EMBLEM_BYTES = 16_000;
    public static final int ASSET_MAX_SIDE = 512;

    /**
     * The private constructor stops the class from being instantiated, so it is used only through
     * its constants.
     */
    private Limits() {}
}
