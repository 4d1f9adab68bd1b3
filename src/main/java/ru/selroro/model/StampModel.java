/*
 * Describes one stamp or seal: shape and kind codes that index the name arrays, an RGB colour,
 * three text slots, an image flag and moderation flags. pending() and revoked() derive the
 * moderation state from approved and everApproved, and copy() copies every field into a new
 * instance.
 */
package ru.selroro.model;

/**
 * Stamp/seal definition with its moderation state.
 */
public final class StampModel {

    public static final int SHAPE_CIRCLE = 0;
    public static final int SHAPE_OVAL = 1;
    public static final int SHAPE_RECT = 2;
    /** Только картинка, без текста и линий из редактора. */
    public static final int SHAPE_IMAGE = 3;
    /**
     * Indexed by the SHAPE_* codes 0..3.
     */
    public static final String[] SHAPE_NAMES = {"Круглая", "Овальная",
        "Прямоугольная", "Только картинка"};

    public static final int KIND_SEAL = 0;
    public static final int KIND_BORDER = 1;
    /** Визовая отметка. */
    public static final int KIND_VISA = 2;
    public static final String[] KIND_NAMES = {"Печать", "Погранштамп", "Виза"};

    public static final String[] PRESET_NAMES = {
        "Синий", "Фиолетовый", "Красный", "Чёрный", "Зелёный"};
    /**
     * Parallel to PRESET_NAMES; a new stamp starts with index 0.
     */
    public static final int[] PRESET_COLORS = {
        0x1F3A93, 0x5B2A86, 0xB3261E, 0x1A1A1A, 0x1E6B3A};

    public String id = "";
    public String ownerUuid = "";
    public String ownerName = "";
    public String org = "";
    public int shape = SHAPE_CIRCLE;
    /** 0 — печать, 1 — погранштамп, 2 — виза. */
    public int kind = KIND_SEAL;
    public int color = PRESET_COLORS[0];
    public String top = "";
    public String bottom = "";
    public String center = "";

    public boolean hasImage;

    public boolean approved;
    /** Was approved at some point; together with approved == false means revoked rather than pending. */
    public boolean everApproved;
    public String created = "";

    /**
     * pending and revoked exclude each other and are both false once approved is true; a new
     * stamp, with both flags false, is pending.
     */
    public boolean pending() {
        return !approved && !everApproved;
    }

    public boolean revoked() {
        return !approved && everApproved;
    }

    /**
     * Copies each field one by one; a field added to the class must also be added here.
     */
    public StampModel copy() {
        StampModel s = new StampModel();
        s.id = id; s.ownerUuid = ownerUuid; s.ownerName = ownerName; s.org = org;
        s.shape = shape; s.kind = kind; s.color = color; s.top = top; s.bottom = bottom;
        s.center = center; s.hasImage = hasImage; s.approved = approved;
        s.everApproved = everApproved; s.created = created;
        return s;
    }
}
