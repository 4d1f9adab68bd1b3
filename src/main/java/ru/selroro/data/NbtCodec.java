/*
 * Converts the mod's document, stamp, passport and passport-template models to and from Minecraft
 * NBT compound tags, and keeps documents and passports on item stacks under the DOC_TAG and
 * PASS_TAG keys. Each model has a writer and a reader that must use the same key strings and value
 * kinds, so changing one side means changing the other in step. Stamp placements on both documents
 * and passports go through one shared pair, writeRef and readRef. The class holds no state; every
 * method builds a fresh tag or a fresh model from its argument.
 */
package ru.selroro.data;

import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

import ru.selroro.model.DesignElement;
import ru.selroro.model.DocModel;
import ru.selroro.model.PassportModel;
import ru.selroro.model.PassportTemplate;
import ru.selroro.model.StampModel;

/**
 * Static-only codec; the private constructor keeps it from being instantiated.
 */
public final class NbtCodec {

    /**
     * Key under which a document's compound sits in the stack's tag; both readDoc(ItemStack) and
     * writeDoc(ItemStack, DocModel) use it.
     */
    public static final String DOC_TAG = "RealDoc";
    public static final String STAMP_ID_TAG = "StampId";
    public static final String STAMP_ORG_TAG = "StampOrg";

    private NbtCodec() {
    }

    // ---- Document ----

    public static DocModel readDoc(ItemStack stack) {
        // A null tag means the stack carries no document yet, so a blank DocModel is returned
        // instead of reading fields.
        CompoundTag t = stack.m_41737_(DOC_TAG);
        return t == null ? new DocModel() : readDoc(t);
    }

    public static void writeDoc(ItemStack stack, DocModel d) {
        // The whole encoded document replaces whatever was stored under DOC_TAG; nothing from the
        // earlier value is merged in.
        stack.m_41784_().m_128365_(DOC_TAG, writeDoc(d));
    }

    public static DocModel readDoc(CompoundTag t) {
        DocModel d = new DocModel();
        // The int read here is what writeDoc stored after passing d.template through
        // DocModel.templateIndex.
        d.template = t.m_128451_("Template");
        d.number = t.m_128461_("Number");
        d.org = t.m_128461_("Org");
        d.position = t.m_128461_("Position");
        d.subject = t.m_128461_("Subject");
        d.body = t.m_128461_("Body");
        d.issued = t.m_128471_("Issued");
        d.docId = t.m_128461_("Id");
        d.date = t.m_128461_("Date");
        d.author = t.m_128461_("Author");
        d.authorUuid = t.m_128461_("AuthorUuid");
        // writeDoc leaves Sec out when it is empty, so for such documents this reads a key that is
        // not present.
        d.sec = t.m_128461_("Sec");

        // Signatures come back in their stored order, each with its stroke data read as a single
        // int array.
        ListTag sigs = t.m_128437_("Sigs", 10);
        for (int i = 0; i < sigs.size(); i++) {
            CompoundTag s = sigs.m_128728_(i);
            DocModel.Sig sg = new DocModel.Sig();
            sg.name = s.m_128461_("Name");
            sg.uuid = s.m_128461_("Uuid");
            sg.position = s.m_128461_("Position");
            sg.strokes = s.m_128465_("Strokes");
            d.sigs.add(sg);
        }

        // Stamp placements are decoded by readRef, the same decoder passports use, so both share
        // one stored layout.
        ListTag stamps = t.m_128437_("Stamps", 10);
        for (int i = 0; i < stamps.size(); i++) {
            d.stamps.add(readRef(stamps.m_128728_(i)));
        }
        return d;
    }

    public static CompoundTag writeDoc(DocModel d) {
        CompoundTag t = new CompoundTag();
        t.m_128405_("Template", DocModel.templateIndex(d.template));
        t.m_128359_("Number", d.number);
        t.m_128359_("Org", d.org);
        t.m_128359_("Position", d.position);
        t.m_128359_("Subject", d.subject);
        t.m_128359_("Body", d.body);
        t.m_128379_("Issued", d.issued);
        t.m_128359_("Id", d.docId);
        t.m_128359_("Date", d.date);
        t.m_128359_("Author", d.author);
        t.m_128359_("AuthorUuid", d.authorUuid);
        // Sec is written only when non-empty, keeping the key out of tags for documents that have
        // none.
        if (!d.sec.isEmpty()) t.m_128359_("Sec", d.sec);

        ListTag sigs = new ListTag();
        for (DocModel.Sig s : d.sigs) {
            CompoundTag c = new CompoundTag();
            c.m_128359_("Name", s.name);
            c.m_128359_("Uuid", s.uuid);
            c.m_128359_("Position", s.position);
            c.m_128385_("Strokes", s.strokes);
            sigs.add(c);
        }
        t.m_128365_("Sigs", sigs);

        ListTag stamps = new ListTag();
        for (DocModel.StampRef r : d.stamps) stamps.add(writeRef(r));
        t.m_128365_("Stamps", stamps);
        return t;
    }

    public static CompoundTag writeRef(DocModel.StampRef r) {
        CompoundTag c = new CompoundTag();
        c.m_128359_("Id", r.id);
        c.m_128405_("Page", r.page);
        c.m_128405_("X", r.x);
        c.m_128405_("Y", r.y);
        c.m_128405_("Rot", r.rot);
        c.m_128405_("Scale", r.scale);
        // Dir, Cat, SDate, Until and Num are written only when hasExtra() is true; otherwise the
        // tag holds just Id and the five placement ints.
        if (r.hasExtra()) {
            c.m_128405_("Dir", r.dir);
            c.m_128405_("Cat", r.cat);
            c.m_128359_("SDate", r.date);
            c.m_128359_("Until", r.until);
            c.m_128359_("Num", r.num);
        }
        return c;
    }

    // Missing X, Y and Scale fall back to 500, 900 and 100.
    public static DocModel.StampRef readRef(CompoundTag s) {
        // extra() is called with all five values even when writeRef skipped them, so the reference
        // gets whatever the tag yields for absent keys. Example: a tag holding only Id and Page
        // gives X 500, Y 900 and Scale 100, with Rot read as stored or absent.
        return new DocModel.StampRef(s.m_128461_("Id"), s.m_128451_("Page"),
                s.m_128441_("X") ? s.m_128451_("X") : 500,
                s.m_128441_("Y") ? s.m_128451_("Y") : 900,
                s.m_128451_("Rot"), s.m_128441_("Scale") ? s.m_128451_("Scale") : 100)
                .extra(s.m_128451_("Dir"), s.m_128451_("Cat"), s.m_128461_("SDate"), s.m_128461_("Until"), s.m_128461_("Num"));
    }

    // ---- Stamp ----

    public static CompoundTag writeStamp(StampModel m) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Id", m.id);
        t.m_128359_("OwnerUuid", m.ownerUuid);
        t.m_128359_("OwnerName", m.ownerName);
        t.m_128359_("Org", m.org);
        t.m_128405_("Shape", m.shape);
        t.m_128405_("Kind", m.kind);
        t.m_128405_("Color", m.color);
        t.m_128359_("Top", m.top);
        t.m_128359_("Bottom", m.bottom);
        t.m_128359_("Center", m.center);
        t.m_128379_("HasImage", m.hasImage);
        t.m_128379_("Approved", m.approved);
        // EverApproved is stored as the OR with approved, so a stamp approved now is recorded as
        // ever approved: approved true with everApproved false writes true.
        t.m_128379_("EverApproved", m.everApproved || m.approved);
        t.m_128359_("Created", m.created);
        return t;
    }

    public static StampModel readStamp(CompoundTag t) {
        StampModel m = new StampModel();
        m.id = t.m_128461_("Id");
        m.ownerUuid = t.m_128461_("OwnerUuid");
        m.ownerName = t.m_128461_("OwnerName");
        m.org = t.m_128461_("Org");
        m.shape = t.m_128451_("Shape");
        m.kind = t.m_128451_("Kind");
        m.color = t.m_128451_("Color");
        m.top = t.m_128461_("Top");
        m.bottom = t.m_128461_("Bottom");
        m.center = t.m_128461_("Center");
        m.hasImage = t.m_128471_("HasImage");
        m.approved = t.m_128471_("Approved");
        // The same OR on reading means approved implies everApproved after any round trip, and a
        // stored true is never cleared here.
        m.everApproved = m.approved || t.m_128471_("EverApproved");
        m.created = t.m_128461_("Created");
        return m;
    }

    // ---- Passport ----

    public static PassportModel readPass(ItemStack stack) {
        // Absent passport data yields a fresh PassportModel, matching how readDoc treats a stack
        // with no document.
        CompoundTag t = stack.m_41737_(PASS_TAG);
        return t == null ? new PassportModel() : readPass(t);
    }

    /**
     * A static constant, so referring to it in readPass above this declaration compiles.
     */
    public static final String PASS_TAG = "RealPass";

    /**
     * The whole encoded passport replaces any earlier value under PASS_TAG.
     */
    public static void writePass(ItemStack stack, PassportModel p) {
        stack.m_41784_().m_128365_(PASS_TAG, writePass(p));
    }

    public static CompoundTag writePass(PassportModel p) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Template", p.templateId);
        t.m_128359_("Photo", p.photo);
        t.m_128385_("Sig", p.signature);
        t.m_128379_("Issued", p.issued);
        t.m_128359_("Id", p.passId);
        t.m_128359_("Serial", p.serial);
        t.m_128359_("Date", p.date);
        t.m_128359_("Holder", p.holderName);
        t.m_128359_("HolderUuid", p.holderUuid);
        t.m_128359_("Issuer", p.issuer);
        t.m_128359_("IssuerUuid", p.issuerUuid);
        // As with documents, Sec is written only when non-empty, and readPass reads it
        // unconditionally.
        if (!p.sec.isEmpty()) t.m_128359_("Sec", p.sec);

        ListTag vals = new ListTag();
        // Each map entry becomes one K/V compound, listed in the map's iteration order.
        for (Map.Entry<String, String> e : p.values.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.m_128359_("K", e.getKey());
            c.m_128359_("V", e.getValue());
            vals.add(c);
        }
        t.m_128365_("Values", vals);

        ListTag stamps = new ListTag();
        // Passport stamps use the same writeRef layout as document stamps.
        for (DocModel.StampRef r : p.stamps) stamps.add(writeRef(r));
        t.m_128365_("Stamps", stamps);
        return t;
    }

    public static PassportModel readPass(CompoundTag t) {
        PassportModel p = new PassportModel();
        p.templateId = t.m_128461_("Template");
        p.photo = t.m_128461_("Photo");
        p.signature = t.m_128465_("Sig");
        p.issued = t.m_128471_("Issued");
        p.passId = t.m_128461_("Id");
        p.serial = t.m_128461_("Serial");
        p.date = t.m_128461_("Date");
        p.holderName = t.m_128461_("Holder");
        p.holderUuid = t.m_128461_("HolderUuid");
        p.issuer = t.m_128461_("Issuer");
        p.issuerUuid = t.m_128461_("IssuerUuid");
        p.sec = t.m_128461_("Sec");

        ListTag vals = t.m_128437_("Values", 10);
        for (int i = 0; i < vals.size(); i++) {
            CompoundTag c = vals.m_128728_(i);
            // Pairs are put back into p.values; if two stored entries share a K, the later one
            // overwrites the earlier.
            p.values.put(c.m_128461_("K"), c.m_128461_("V"));
        }

        ListTag stamps = t.m_128437_("Stamps", 10);
        for (int i = 0; i < stamps.size(); i++) p.stamps.add(readRef(stamps.m_128728_(i)));
        return p;
    }

    // ---- Passport template ----

    public static CompoundTag writeTemplate(PassportTemplate t) {
        CompoundTag c = new CompoundTag();
        c.m_128359_("Id", t.id);
        c.m_128359_("Name", t.name);
        c.m_128359_("Org", t.org);
        c.m_128359_("OwnerUuid", t.ownerUuid);
        c.m_128359_("OwnerName", t.ownerName);
        c.m_128379_("Approved", t.approved);
        c.m_128359_("Created", t.created);
        c.m_128359_("Title", t.title);
        c.m_128359_("Subtitle", t.subtitle);
        c.m_128405_("Bg", t.bg);
        c.m_128405_("Accent", t.accent);
        c.m_128405_("Pattern", t.pattern);
        c.m_128405_("CoverColor", t.coverColor);
        c.m_128359_("CoverTitle", t.coverTitle);
        c.m_128359_("CoverText", t.coverText);
        c.m_128359_("Emblem", t.emblem);
        c.m_128405_("EmblemCode", t.emblemCode);
        c.m_128359_("SerialPrefix", t.serialPrefix);
        c.m_128359_("AutoStamp", t.autoStampId);
        c.m_128359_("Flag", t.flag);
        c.m_128405_("VisaSpreads", t.visaSpreads);
        c.m_128359_("VisaTitle", t.visaTitle);
        c.m_128405_("ValidYears", t.validYears);

        // Cover and decor elements are stored in the packed-array layout produced by
        // writeElements.
        c.m_128365_("Cover", writeElements(t.cover));
        c.m_128365_("Decor", writeElements(t.decor));
        c.m_128405_("CoverTexture", t.coverTexture);
        c.m_128405_("CoverFrame", t.coverFrame);
        c.m_128379_("HideHeader", t.hideHeader);

        ListTag fs = new ListTag();
        // One compound per field, with key strings that readTemplate reads back one for one.
        for (PassportTemplate.Field f : t.fields) {
            CompoundTag x = new CompoundTag();
            x.m_128359_("Key", f.key); x.m_128359_("Label", f.label); x.m_128405_("Type", f.type);
            x.m_128405_("X", f.x); x.m_128405_("Y", f.y); x.m_128405_("W", f.w); x.m_128405_("H", f.h);
            x.m_128405_("Size", f.size);
            x.m_128379_("Bold", f.bold); x.m_128379_("Required", f.required);
            x.m_128359_("Prefix", f.prefix); x.m_128359_("Hint", f.hint);
            fs.add(x);
        }
        c.m_128365_("Fields", fs);
        return c;
    }

    /**
     * Encodes each element as a type int, a string and two positional int arrays, in list order.
     */
    static ListTag writeElements(List<DesignElement> list) {
        ListTag l = new ListTag();
        for (DesignElement e : list) {
            CompoundTag x = new CompoundTag();
            x.m_128405_("T", e.type);
            // R packs position and size as x, y, w, h; readElements reads them by index, so this
            // order is part of the format.
            x.m_128385_("R", new int[]{e.x, e.y, e.w, e.h});
            x.m_128359_("S", e.text);
            // P holds seven values by position: size, bold as 1 or 0, align, spacing, ink, color,
            // alpha. Example: a bold element of size 12 stores p[0]=12 and p[1]=1.
            x.m_128385_("P", new int[]{e.size, e.bold ? 1 : 0, e.align, e.spacing, e.ink, e.color, e.alpha});
            l.add(x);
        }
        return l;
    }

    /**
     * Appends to out without clearing it, so readTemplate passes the template's own cover and
     * decor lists to be filled.
     */
    static void readElements(ListTag l, List<DesignElement> out) {
        for (int i = 0; i < l.size(); i++) {
            CompoundTag x = l.m_128728_(i);
            int[] r = x.m_128465_("R");
            int[] p = x.m_128465_("P");
            // An element whose R has fewer than four values or whose P has fewer than seven is
            // skipped rather than indexed out of range, so it is dropped from the list.
            if (r.length < 4 || p.length < 7) continue;
            DesignElement e = new DesignElement(x.m_128451_("T"), r[0], r[1], r[2], r[3]);
            e.text = x.m_128461_("S");
            e.size = p[0]; e.bold = p[1] != 0; e.align = p[2]; e.spacing = p[3];
            e.ink = p[4]; e.color = p[5]; e.alpha = p[6];
            out.add(e);
        }
    }

    public static PassportTemplate readTemplate(CompoundTag c) {
        PassportTemplate t = new PassportTemplate();
        t.id = c.m_128461_("Id");
        t.name = c.m_128461_("Name");
        t.org = c.m_128461_("Org");
        t.ownerUuid = c.m_128461_("OwnerUuid");
        t.ownerName = c.m_128461_("OwnerName");
        t.approved = c.m_128471_("Approved");
        t.created = c.m_128461_("Created");
        t.title = c.m_128461_("Title");
        t.subtitle = c.m_128461_("Subtitle");
        t.bg = c.m_128451_("Bg");
        t.accent = c.m_128451_("Accent");
        t.pattern = c.m_128451_("Pattern");
        t.coverColor = c.m_128451_("CoverColor");
        t.coverTitle = c.m_128461_("CoverTitle");
        t.coverText = c.m_128461_("CoverText");
        t.emblem = c.m_128461_("Emblem");
        t.emblemCode = c.m_128451_("EmblemCode");
        t.serialPrefix = c.m_128461_("SerialPrefix");
        t.autoStampId = c.m_128461_("AutoStamp");
        t.flag = c.m_128461_("Flag");
        // VisaSpreads falls back to PassportTemplate.DEFAULT_VISA_SPREADS when the key is missing.
        t.visaSpreads = c.m_128441_("VisaSpreads") ? c.m_128451_("VisaSpreads") : PassportTemplate.DEFAULT_VISA_SPREADS;
        // VisaTitle and ValidYears are assigned only when present, so otherwise the values a new
        // PassportTemplate starts with are kept.
        if (c.m_128441_("VisaTitle")) t.visaTitle = c.m_128461_("VisaTitle");
        if (c.m_128441_("ValidYears")) t.validYears = c.m_128451_("ValidYears");

        readElements(c.m_128437_("Cover", 10), t.cover);
        readElements(c.m_128437_("Decor", 10), t.decor);
        // CoverFrame follows the same keep-the-initial-value rule, while CoverTexture and
        // HideHeader are read unconditionally.
        if (c.m_128441_("CoverFrame")) t.coverFrame = c.m_128451_("CoverFrame");
        t.coverTexture = c.m_128451_("CoverTexture");
        t.hideHeader = c.m_128471_("HideHeader");

        // Fields are rebuilt in stored order and appended to t.fields.
        ListTag fs = c.m_128437_("Fields", 10);
        for (int i = 0; i < fs.size(); i++) {
            CompoundTag x = fs.m_128728_(i);
            PassportTemplate.Field f = new PassportTemplate.Field();
            f.key = x.m_128461_("Key"); f.label = x.m_128461_("Label"); f.type = x.m_128451_("Type");
            f.x = x.m_128451_("X"); f.y = x.m_128451_("Y"); f.w = x.m_128451_("W"); f.h = x.m_128451_("H");
            f.size = x.m_128451_("Size");
            f.bold = x.m_128471_("Bold"); f.required = x.m_128471_("Required");
            f.prefix = x.m_128461_("Prefix"); f.hint = x.m_128461_("Hint");
            t.fields.add(f);
        }
        return t;
    }
}
