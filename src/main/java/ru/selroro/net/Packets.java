/*
 * Defines the messages that pass between client and server for documents, stamps, passport
 * templates and the admin panel. Every class implements Packet with an instance encode, a static
 * decode that reads the fields back in the same order, and a handle. Client-to-server handlers
 * take the sending player from the context and, when there is one, pass the decoded data to
 * DocService, PassportService or AdminService. Server-to-client handlers run ClientHooks callbacks
 * through DistExecutor on the client dist. Lists are capped on both sides, and cut truncates
 * strings before the bounded writes.
 */
package ru.selroro.net;

import ru.selroro.model.DocModel;
import ru.selroro.model.Limits;
import ru.selroro.model.PassportTemplate;
import ru.selroro.model.StampModel;

public final class Packets {
	private Packets() {}

	/**
	 * Contract for a message. The matching static decode on each class is not part of this
	 * interface, and it must read fields in exactly the order and with the bounds that encode
	 * writes, because fields are read back by position.
	 */
	public interface Packet {
		void encode(net.minecraft.network.FriendlyByteBuf buf);

		void handle(net.minecraftforge.network.NetworkEvent.Context ctx);
	}

	/* ------------------------------------------------------------------
	 * C→S: создание / сохранение / выпуск документа
	 * ------------------------------------------------------------------ */

	public static final class SaveDoc implements Packet {
		final net.minecraft.world.InteractionHand hand;
		/**
		 * Passed as the last argument of DocService.saveOrIssue, which receives the same DocModel
		 * either way.
		 */
		final boolean issue;
		final DocModel doc;
		/**
		 * Sent through writeInts, so a null array travels as an empty one; decode reads it back
		 * with readInts.
		 */
		final int[] sig;

		public SaveDoc(net.minecraft.world.InteractionHand hand, boolean issue, DocModel doc, int[] sig) {
			this.hand = hand;
			this.issue = issue;
			this.doc = doc;
			this.sig = sig;
		}

		/**
		 * Rebuilds a DocModel in the order encode wrote it: hand, issue flag, template number,
		 * then number, org, position, subject and body, each read with the same Limits bound used
		 * when writing, and finally the int array.
		 */
		public static SaveDoc decode(net.minecraft.network.FriendlyByteBuf b) {
			var hand = b.m_130066_(net.minecraft.world.InteractionHand.class);
			boolean issue = b.readBoolean();
			DocModel d = new DocModel();
			d.template = b.m_130242_();
			d.number = b.m_130136_(Limits.NUMBER);
			d.org = b.m_130136_(Limits.ORG);
			d.position = b.m_130136_(Limits.POSITION);
			d.subject = b.m_130136_(Limits.SUBJECT);
			d.body = b.m_130136_(Limits.BODY);
			return new SaveDoc(hand, issue, d, readInts(b));
		}

		/**
		 * Each text field passes through cut with its Limits bound before the write. A null field
		 * therefore goes out as an empty string, and a body longer than Limits.BODY keeps only its
		 * first Limits.BODY characters.
		 */
		public void encode(net.minecraft.network.FriendlyByteBuf b) {
			b.m_130068_(hand);
			b.writeBoolean(issue);
			b.m_130130_(doc.template);
			b.m_130072_(cut(doc.number, Limits.NUMBER), Limits.NUMBER);
			b.m_130072_(cut(doc.org, Limits.ORG), Limits.ORG);
			b.m_130072_(cut(doc.position, Limits.POSITION), Limits.POSITION);
			b.m_130072_(cut(doc.subject, Limits.SUBJECT), Limits.SUBJECT);
			b.m_130072_(cut(doc.body, Limits.BODY), Limits.BODY);
			writeInts(b, sig);
		}

		/**
		 * When the context has no sending player the packet is dropped with no reply; otherwise
		 * the service gets the decoded fields unchanged.
		 */
		public void handle(net.minecraftforge.network.NetworkEvent.Context ctx) {
			var sp = ctx.getSender();
			if (sp != null)
				ru.selroro.server.DocService.saveOrIssue(sp, hand, doc, sig, issue);
		}
	}

	/* ------------------------------------------------------------------
	 * C→S: соподписание
	 * ------------------------------------------------------------------ */

	public static final class CoSign implements Packet {
		final net.minecraft.world.InteractionHand hand;
		/**
		 * Bounded by Limits.POSITION in both directions, like the position field of SaveDoc.
		 */
		final String position;
		final int[] sig;

		public CoSign(net.minecraft.world.InteractionHand hand, String position, int[] sig) {
			this.hand = hand;
			this.position = position;
			this.sig = sig;
		}

		/**
		 * Arguments are evaluated left to right, so hand, position and the int array are read in
		 * the order encode writes them.
		 */
		public static CoSign decode(net.minecraft.network.FriendlyByteBuf b) {
			return new CoSign(b.m_130066_(net.minecraft.world.InteractionHand.class), b.m_130136_(Limits.POSITION),
					readInts(b));
		}

		public void encode(net.minecraft.network.FriendlyByteBuf b) {
			b.m_130068_(hand);
			b.m_130072_(cut(position, Limits.POSITION), Limits.POSITION);
			writeInts(b, sig);
		}

		/**
		 * Ignored without a sender; otherwise DocService.coSign receives the hand, position and
		 * int array.
		 */
		public void handle(net.minecraftforge.network.NetworkEvent.Context ctx) {
			var sp = ctx.getSender();
			if (sp != null)
				ru.selroro.server.DocService.coSign(sp, hand, position, sig);
		}
	}

	/* ------------------------------------------------------------------
	 * C→S: запрос верификации
	 * ------------------------------------------------------------------ */

	public static final class Verify implements Packet {
		final net.minecraft.world.InteractionHand hand;

		public Verify(net.minecraft.world.InteractionHand hand) {
			this.hand = hand;
		}

		/**
		 * The hand is the only field, so encode and decode each touch exactly one value.
		 */
		public static Verify decode(net.minecraft.network.FriendlyByteBuf b) {
			return new Verify(b.m_130066_(net.minecraft.world.InteractionHand.class));
		}

		public void encode(net.minecraft.network.FriendlyByteBuf b) {
			b.m_130068_(hand);
		}

		/**
		 * Ignored without a sender; the reply, if any, is left to DocService.verifyAndSend.
		 */
		public void handle(net.minecraftforge.network.NetworkEvent.Context ctx) {
			var sp = ctx.getSender();
			if (sp != null)
				ru.selroro.server.DocService.verifyAndSend(sp, hand);
		}
	}

	/* ==================================================================
	 * Клише
	 * ================================================================== */

	/** C→S: подать заявку на клише (+ опциональный PNG). */
	public static final class SubmitStamp implements Packet {
		final StampModel stamp;
		final byte[] png;

		public SubmitStamp(StampModel stamp, byte[] png) {
			this.stamp = stamp;
			// A null image becomes an empty array, so encode and DocService.submitStamp never see
			// a null png from this constructor.
			this.png = png == null ? new byte[0] : png;
		}

		/**
		 * Reads org, shape, kind, color as a plain int, top, bottom and center (bound 88), then
		 * the image bytes with bound 24064. StampData uses the same body order after its id and
		 * exists flag.
		 */
		public static SubmitStamp decode(net.minecraft.network.FriendlyByteBuf b) {
			StampModel m = new StampModel();
			m.org = b.m_130136_(Limits.STAMP_ORG);
			m.shape = b.m_130242_();
			m.kind = b.m_130242_();
			m.color = b.readInt();
			m.top = b.m_130136_(Limits.STAMP_TEXT);
			m.bottom = b.m_130136_(Limits.STAMP_TEXT);
			m.center = b.m_130136_(88);
			return new SubmitStamp(m, b.m_130101_(24064));
		}

		/**
		 * Writes in decode's order. Strings are truncated to the bound that decode reads with, so
		 * the two sides agree on lengths.
		 */
		public void encode(net.minecraft.network.FriendlyByteBuf b) {
			b.m_130072_(cut(stamp.org, Limits.STAMP_ORG), Limits.STAMP_ORG);
			b.m_130130_(stamp.shape);
			b.m_130130_(stamp.kind);
			b.writeInt(stamp.color);
			b.m_130072_(cut(stamp.top, Limits.STAMP_TEXT), Limits.STAMP_TEXT);
			b.m_130072_(cut(stamp.bottom, Limits.STAMP_TEXT), Limits.STAMP_TEXT);
			b.m_130072_(cut(stamp.center, 88), 88);
			b.m_130087_(png);
		}

		public void handle(net.minecraftforge.network.NetworkEvent.Context ctx) {
			var sp = ctx.getSender();
			if (sp != null)
				ru.selroro.server.DocService.submitStamp(sp, stamp, png);
		}
	}

	/** C→S: запросить изображение/состояние клише по id. */
	public static final class StampRequest implements Packet {
		/**
		 * Both directions bound the id at 32 characters, the same bound StampData and AdminData
		 * use for stamp ids.
		 */
		final String id;

		public StampRequest(String id) {
			this.id = id;
		}

		public static StampRequest decode(net.minecraft.network.FriendlyByteBuf b) {
			return new StampRequest(b.m_130136_(32));
		}

		public void encode(net.minecraft.network.FriendlyByteBuf b) {
			b.m_130072_(cut(id, 32), 32);
		}

		/**
		 * Ignored without a sender; DocService.sendStamp receives the requested id.
		 */
		public void handle(net.minecraftforge.network.NetworkEvent.Context ctx) {
			var sp = ctx.getSender();
			if (sp != null)
				ru.selroro.server.DocService.sendStamp(sp, id);
		}
	}

	/** S→C: ответ на StampRequest — метаданные + PNG (если клише существует). */
	public static final class StampData implements Packet {
		final String id;
		/**
		 * Decides whether anything beyond the id and this flag is on the wire.
		 */
		final boolean exists;
		final StampModel stamp;
		final byte[] png;

		public StampData(String id, boolean exists, StampModel stamp, byte[] png) {
			this.id = id;
			this.exists = exists;
			this.stamp = stamp;
			this.png = png;
		}

		/**
		 * When exists is false, only the id and the flag are read. The handler then gets a blank
		 * StampModel whose id stays unset, plus an empty image array. When it is true, the model
		 * takes the request id, the full stamp body, hasImage, approved and the image bytes.
		 */
		public static StampData decode(net.minecraft.network.FriendlyByteBuf b) {
			String id = b.m_130136_(32);
			boolean exists = b.readBoolean();
			StampModel m = new StampModel();
			byte[] png = new byte[0];
			if (exists) {
				m.id = id;
				m.org = b.m_130136_(Limits.STAMP_ORG);
				m.shape = b.m_130242_();
				m.kind = b.m_130242_();
				m.color = b.readInt();
				m.top = b.m_130136_(Limits.STAMP_TEXT);
				m.bottom = b.m_130136_(Limits.STAMP_TEXT);
				m.center = b.m_130136_(88);
				m.hasImage = b.readBoolean();
				m.approved = b.readBoolean();
				png = b.m_130101_(24064);
			}
			return new StampData(id, exists, m, png);
		}

		/**
		 * Must write exactly what decode reads: the stamp body and image only when exists is true.
		 * Unlike SubmitStamp, the hasImage and approved flags come after center and before the
		 * image.
		 */
		public void encode(net.minecraft.network.FriendlyByteBuf b) {
			b.m_130072_(cut(id, 32), 32);
			b.writeBoolean(exists);
			if (exists) {
				b.m_130072_(cut(stamp.org, Limits.STAMP_ORG), Limits.STAMP_ORG);
				b.m_130130_(stamp.shape);
				b.m_130130_(stamp.kind);
				b.writeInt(stamp.color);
				b.m_130072_(cut(stamp.top, Limits.STAMP_TEXT), Limits.STAMP_TEXT);
				b.m_130072_(cut(stamp.bottom, Limits.STAMP_TEXT), Limits.STAMP_TEXT);
				b.m_130072_(cut(stamp.center, 88), 88);
				b.writeBoolean(stamp.hasImage);
				b.writeBoolean(stamp.approved);
				b.m_130087_(png);
			}
		}

		/**
		 * DistExecutor runs the inner supplier only on the client dist, so the ClientHooks
		 * reference inside the nested lambda is only reached there.
		 */
		public void handle(net.minecraftforge.network.NetworkEvent.Context ctx) {
			net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT,
					() -> () -> ru.selroro.client.ClientHooks.onStampData(id, exists, stamp, png));
		}
	}

	/* ------------------------------------------------------------------
	 * S→C: результат верификации
	 * ------------------------------------------------------------------ */

	public static final class VerifyResult implements Packet {
		final int status;
		/**
		 * At most 32 lines cross the wire, each cut to 300 characters.
		 */
		final java.util.List<String> lines;

		public VerifyResult(int status, java.util.List<String> lines) {
			this.status = status;
			this.lines = lines;
		}

		/**
		 * The line count read from the stream is capped at 32, matching the cap in encode, and
		 * each line is read with bound 300.
		 */
		public static VerifyResult decode(net.minecraft.network.FriendlyByteBuf b) {
			int status = b.m_130242_();
			int n = Math.min(32, b.m_130242_());
			java.util.List<String> lines = new java.util.ArrayList<>();
			for (int i = 0; i < n; i++)
				lines.add(b.m_130136_(300));
			return new VerifyResult(status, lines);
		}

		/**
		 * The count written equals the number of lines that follow. With 40 lines, the count 32
		 * and only the first 32 lines are sent, so the reader's loop stays aligned with the
		 * stream.
		 */
		public void encode(net.minecraft.network.FriendlyByteBuf b) {
			b.m_130130_(status);
			int n = Math.min(32, lines.size());
			b.m_130130_(n);
			for (int i = 0; i < n; i++)
				b.m_130072_(cut(lines.get(i), 300), 300);
		}

		public void handle(net.minecraftforge.network.NetworkEvent.Context ctx) {
			net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT,
					() -> () -> ru.selroro.client.ClientHooks.onVerifyResult(status, lines));
		}
	}

	/* ------------------------------------------------------------------
	 * S→C: открыть ДИЗАЙНЕР шаблонов
	 * ------------------------------------------------------------------ */

	public static final class OpenDesigner implements Packet {
		/**
		 * Carries no data, so decode reads nothing and returns a new instance.
		 */
		public static OpenDesigner decode(net.minecraft.network.FriendlyByteBuf b) {
			return new OpenDesigner();
		}

		public void encode(net.minecraft.network.FriendlyByteBuf b) {}

		public void handle(net.minecraftforge.network.NetworkEvent.Context ctx) {
			// The inner supplier here is a method reference to ClientHooks.openDesigner rather
			// than a lambda with arguments.
			net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT,
					() -> ru.selroro.client.ClientHooks::openDesigner);
		}
	}

	/* ------------------------------------------------------------------
	 * ПАСПОРТА: сериализация шаблона.
	 * ------------------------------------------------------------------ */

	static void writeTemplate(net.minecraft.network.FriendlyByteBuf b, PassportTemplate t) {
		// Writes a PassportTemplate in a fixed order that readTemplate mirrors field by field: id,
		// name, org, ownerName, approved, title, subtitle, bg, accent, pattern, the cover
		// settings, emblem and emblemCode, serialPrefix, autoStampId, flag, the visa and validity
		// values, the cover and decor lists, coverTexture, coverFrame, hideHeader, and finally the
		// field list. A field added here must be added at the same position in readTemplate.
		b.m_130072_(cut(t.id, 24), 24);
		b.m_130072_(cut(t.name, 60), 60);
		b.m_130072_(cut(t.org, 80), 80);
		b.m_130072_(cut(t.ownerName, 40), 40);
		b.writeBoolean(t.approved);
		b.m_130072_(cut(t.title, 60), 60);
		b.m_130072_(cut(t.subtitle, 80), 80);
		b.writeInt(t.bg);
		b.writeInt(t.accent);
		b.m_130130_(t.pattern);
		b.writeInt(t.coverColor);
		b.m_130072_(cut(t.coverTitle, 40), 40);
		b.m_130072_(cut(t.coverText, 120), 120);
		b.m_130072_(cut(t.emblem, 24), 24);
		b.m_130130_(t.emblemCode);
		b.m_130072_(cut(t.serialPrefix, 8), 8);
		b.m_130072_(cut(t.autoStampId, 24), 24);
		b.m_130072_(cut(t.flag, 80), 80);
		b.m_130130_(t.visaSpreads);
		b.m_130072_(cut(t.visaTitle, 40), 40);
		b.m_130130_(t.validYears);
		// Cover is written before decor, matching the two readElements calls in readTemplate.
		writeElements(b, t.cover);
		writeElements(b, t.decor);
		b.m_130130_(t.coverTexture);
		b.m_130130_(t.coverFrame);
		b.writeBoolean(t.hideHeader);
		// Fields beyond PassportTemplate.MAX_FIELDS are dropped. The count written is the number
		// of entries that follow, so readTemplate reads exactly that many.
		int n = Math.min(PassportTemplate.MAX_FIELDS, t.fields.size());
		b.m_130130_(n);
		for (int i = 0; i < n; i++) {
			ru.selroro.model.PassportTemplate.Field f = t.fields.get(i);
			b.m_130072_(cut(f.key, Limits.PASSPORT_KEY), Limits.PASSPORT_KEY);
			b.m_130072_(cut(f.label, 40), 40);
			b.m_130130_(f.type);
			b.m_130130_(f.x);
			b.m_130130_(f.y);
			b.m_130130_(f.w);
			b.m_130130_(f.h);
			b.m_130130_(f.size);
			b.writeBoolean(f.bold);
			b.writeBoolean(f.required);
			b.m_130072_(cut(f.prefix, 12), 12);
			b.m_130072_(cut(f.hint, 40), 40);
		}
	}

	/**
	 * Writes at most MAX_ELEMENTS entries. Each one is type, x, y, w, h, text bounded by
	 * DesignElement.MAX_TEXT, size, bold, align, spacing, ink, color as a plain int, and alpha.
	 */
	static void writeElements(net.minecraft.network.FriendlyByteBuf b,
			java.util.List<ru.selroro.model.DesignElement> list) {
		int n = Math.min(PassportTemplate.MAX_ELEMENTS, list.size());
		b.m_130130_(n);
		for (int i = 0; i < n; i++) {
			ru.selroro.model.DesignElement e = list.get(i);
			b.m_130130_(e.type);
			b.m_130130_(e.x);
			b.m_130130_(e.y);
			b.m_130130_(e.w);
			b.m_130130_(e.h);
			b.m_130072_(cut(e.text, ru.selroro.model.DesignElement.MAX_TEXT), ru.selroro.model.DesignElement.MAX_TEXT);
			b.m_130130_(e.size);
			b.writeBoolean(e.bold);
			b.m_130130_(e.align);
			b.m_130130_(e.spacing);
			b.m_130130_(e.ink);
			b.writeInt(e.color);
			b.m_130130_(e.alpha);
		}
	}

	/**
	 * Appends into the list passed in rather than returning a new one. The count read is capped at
	 * MAX_ELEMENTS, the same cap writeElements applies to the count it writes.
	 */
	static void readElements(net.minecraft.network.FriendlyByteBuf b,
			java.util.List<ru.selroro.model.DesignElement> out) {
		int n = Math.min(PassportTemplate.MAX_ELEMENTS, b.m_130242_());
		for (int i = 0; i < n; i++) {
			// Java evaluates constructor arguments left to right, so the five values land in the
			// order writeElements wrote type, x, y, w and h.
			ru.selroro.model.DesignElement e = new ru.selroro.model.DesignElement(b.m_130242_(), b.m_130242_(),
					b.m_130242_(), b.m_130242_(), b.m_130242_());
			e.text = b.m_130136_(ru.selroro.model.DesignElement.MAX_TEXT);
			e.size = b.m_130242_();
			e.bold = b.readBoolean();
			e.align = b.m_130242_();
			e.spacing = b.m_130242_();
			e.ink = b.m_130242_();
			e.color = b.readInt();
			e.alpha = b.m_130242_();
			out.add(e);
		}
	}

	/**
	 * Inverse of writeTemplate. Each string bound here equals the cut length used there, for
	 * example 24 for id, emblem and autoStampId, and 80 for org, subtitle and flag.
	 */
	static PassportTemplate readTemplate(net.minecraft.network.FriendlyByteBuf b) {
		PassportTemplate t = new PassportTemplate();
		t.id = b.m_130136_(24);
		t.name = b.m_130136_(60);
		t.org = b.m_130136_(80);
		t.ownerName = b.m_130136_(40);
		t.approved = b.readBoolean();
		t.title = b.m_130136_(60);
		t.subtitle = b.m_130136_(80);
		t.bg = b.readInt();
		t.accent = b.readInt();
		t.pattern = b.m_130242_();
		t.coverColor = b.readInt();
		t.coverTitle = b.m_130136_(40);
		t.coverText = b.m_130136_(120);
		t.emblem = b.m_130136_(24);
		t.emblemCode = b.m_130242_();
		t.serialPrefix = b.m_130136_(8);
		t.autoStampId = b.m_130136_(24);
		t.flag = b.m_130136_(80);
		t.visaSpreads = b.m_130242_();
		t.visaTitle = b.m_130136_(40);
		t.validYears = b.m_130242_();
		// Elements are added in place to the new template's cover and decor lists.
		readElements(b, t.cover);
		readElements(b, t.decor);
		t.coverTexture = b.m_130242_();
		t.coverFrame = b.m_130242_();
		t.hideHeader = b.readBoolean();
		// Capped at MAX_FIELDS like the writer. Each field is read in writeTemplate's order, from
		// key through hint.
		int n = Math.min(PassportTemplate.MAX_FIELDS, b.m_130242_());
		for (int i = 0; i < n; i++) {
			ru.selroro.model.PassportTemplate.Field f = new ru.selroro.model.PassportTemplate.Field();
			f.key = b.m_130136_(Limits.PASSPORT_KEY);
			f.label = b.m_130136_(40);
			f.type = b.m_130242_();
			f.x = b.m_130242_();
			f.y = b.m_130242_();
			f.w = b.m_130242_();
			f.h = b.m_130242_();
			f.size = b.m_130242_();
			f.bold = b.readBoolean();
			f.required = b.readBoolean();
			f.prefix = b.m_130136_(12);
			f.hint = b.m_130136_(40);
			t.fields.add(f);
		}
		return t;
	}

	/** C→S: выпустить паспорт. */
	public static final class IssuePassport implements Packet {
		final net.minecraft.world.InteractionHand hand;
		/**
		 * Entries are sent in the map's iteration order, with keys bounded by Limits.PASSPORT_KEY
		 * and values by Limits.PASS_FIELD_VALUE.
		 */
		final java.util.Map<String, String> values;
		final byte[] photo;
		final int[] sig;

		public IssuePassport(net.minecraft.world.InteractionHand hand, java.util.Map<String, String> values,
				byte[] photo, int[] sig) {
			this.hand = hand;
			this.values = values;
			// A null photo becomes an empty array before encode writes it.
			this.photo = photo == null ? new byte[0] : photo;
			this.sig = sig;
		}

		/**
		 * Reads up to MAX_FIELDS key/value pairs into a LinkedHashMap, so insertion order is kept.
		 * A repeated key replaces the earlier value but still consumes both strings. The photo
		 * bytes (bound 16064) and the int array follow.
		 */
		public static IssuePassport decode(net.minecraft.network.FriendlyByteBuf b) {
			var hand = b.m_130066_(net.minecraft.world.InteractionHand.class);
			int n = Math.min(PassportTemplate.MAX_FIELDS, b.m_130242_());
			java.util.Map<String, String> v = new java.util.LinkedHashMap<>();
			for (int i = 0; i < n; i++)
				v.put(b.m_130136_(Limits.PASSPORT_KEY), b.m_130136_(Limits.PASS_FIELD_VALUE));
			return new IssuePassport(hand, v, b.m_130101_(16064), readInts(b));
		}

		/**
		 * The capped count goes first. The loop then stops after that many entries, so if the map
		 * holds more than MAX_FIELDS entries, only the first MAX_FIELDS in iteration order are
		 * written.
		 */
		public void encode(net.minecraft.network.FriendlyByteBuf b) {
			b.m_130068_(hand);
			int n = Math.min(PassportTemplate.MAX_FIELDS, values.size());
			b.m_130130_(n);
			int i = 0;
			for (var e : values.entrySet()) {
				// The post-increment compares the old index, so entries 0 to n-1 are written and
				// the loop breaks on entry n without writing it.
				if (i++ >= n)
					break;
				b.m_130072_(cut(e.getKey(), Limits.PASSPORT_KEY), Limits.PASSPORT_KEY);
				b.m_130072_(cut(e.getValue(), Limits.PASS_FIELD_VALUE), Limits.PASS_FIELD_VALUE);
			}
			b.m_130087_(photo);
			writeInts(b, sig);
		}

		public void handle(net.minecraftforge.network.NetworkEvent.Context ctx) {
			var sp = ctx.getSender();
			if (sp != null)
				ru.selroro.server.PassportService.issue(sp, hand, values, photo, sig);
		}
	}

	/** C→S: подать шаблон паспорта. */
	public static final class SubmitTemplate implements Packet {
		final PassportTemplate template;
		final byte[] emblem;

		public SubmitTemplate(PassportTemplate template, byte[] emblem) {
			this.template = template;
			// A null emblem becomes an empty array before encode writes it.
			this.emblem = emblem == null ? new byte[0] : emblem;
		}

		/**
		 * The template is read first, then the emblem bytes with bound 16064, matching the order
		 * in encode.
		 */
		public static SubmitTemplate decode(net.minecraft.network.FriendlyByteBuf b) {
			return new SubmitTemplate(readTemplate(b), b.m_130101_(16064));
		}

		public void encode(net.minecraft.network.FriendlyByteBuf b) {
			writeTemplate(b, template);
			b.m_130087_(emblem);
		}

		public void handle(net.minecraftforge.network.NetworkEvent.Context ctx) {
			var sp = ctx.getSender();
			if (sp != null)
				ru.selroro.server.PassportService.submitTemplate(sp, template, emblem);
		}
	}

	/** C→S: поставить КЛИШЕ на страницу документа. */
	public static final class PlaceStamp implements Packet {
		final net.minecraft.world.InteractionHand hand;
		final String stampId;
		/**
		 * Sent as eight separate ints after the hand and the stamp id.
		 */
		final int x, y, rot, scale, page, dir, cat, days;

		public PlaceStamp(net.minecraft.world.InteractionHand hand, String stampId, int x, int y, int rot,
				int scale, int page, int dir, int cat, int days) {
			this.hand = hand;
			this.stampId = stampId;
			this.x = x;
			this.y = y;
			this.rot = rot;
			this.scale = scale;
			this.page = page;
			this.dir = dir;
			this.cat = cat;
			this.days = days;
		}

		/**
		 * The eight ints follow the constructor order x, y, rot, scale, page, dir, cat, days,
		 * which is also encode's write order, because arguments are evaluated left to right.
		 */
		public static PlaceStamp decode(net.minecraft.network.FriendlyByteBuf b) {
			return new PlaceStamp(b.m_130066_(net.minecraft.world.InteractionHand.class), b.m_130136_(32),
					b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(),
					b.m_130242_(), b.m_130242_());
		}

		public void encode(net.minecraft.network.FriendlyByteBuf b) {
			b.m_130068_(hand);
			b.m_130072_(cut(stampId, 32), 32);
			b.m_130130_(x);
			b.m_130130_(y);
			b.m_130130_(rot);
			b.m_130130_(scale);
			b.m_130130_(page);
			b.m_130130_(dir);
			b.m_130130_(cat);
			b.m_130130_(days);
		}

		/**
		 * StampRef takes page before x, y, rot and scale, so its argument order differs from the
		 * packet's field order. dir and cat go in through extra together with three empty strings,
		 * and days is passed to placeStamp separately.
		 */
		public void handle(net.minecraftforge.network.NetworkEvent.Context ctx) {
			var sp = ctx.getSender();
			if (sp == null)
				return;
			ru.selroro.server.DocService.placeStamp(sp, hand, stampId,
					new ru.selroro.model.DocModel.StampRef(stampId, page, x, y, rot, scale).extra(dir, cat,
							"", "", ""),
					days);
		}
	}

	/** C→S: запросить ассет по id. */
	public static final class AssetRequest implements Packet {
		final String id;

		public AssetRequest(String id) {
			this.id = id;
		}

		public static AssetRequest decode(net.minecraft.network.FriendlyByteBuf b) {
			// Asset ids use bound 24 both here and in AssetData.
			return new AssetRequest(b.m_130136_(24));
		}

		public void encode(net.minecraft.network.FriendlyByteBuf b) {
			b.m_130072_(cut(id, 24), 24);
		}

		/**
		 * Ignored without a sender; PassportService.sendAsset receives the id.
		 */
		public void handle(net.minecraftforge.network.NetworkEvent.Context ctx) {
			var sp = ctx.getSender();
			if (sp != null)
				ru.selroro.server.PassportService.sendAsset(sp, id);
		}
	}

	/** C→S: запросить шаблон по id. */
	public static final class TemplateRequest implements Packet {
		final String id;

		public TemplateRequest(String id) {
			this.id = id;
		}

		public static TemplateRequest decode(net.minecraft.network.FriendlyByteBuf b) {
			// Template ids use bound 24, the same as the id in writeTemplate and TemplateData.
			return new TemplateRequest(b.m_130136_(24));
		}

		public void encode(net.minecraft.network.FriendlyByteBuf b) {
			b.m_130072_(cut(id, 24), 24);
		}

		/**
		 * Ignored without a sender; PassportService.sendTemplate receives the id.
		 */
		public void handle(net.minecraftforge.network.NetworkEvent.Context ctx) {
			var sp = ctx.getSender();
			if (sp != null)
				ru.selroro.server.PassportService.sendTemplate(sp, id);
		}
	}

	/** S→C: данные ассета (PNG). */
	public static final class AssetData implements Packet {
		final String id;
		final boolean exists;
		final byte[] png;

		public AssetData(String id, boolean exists, byte[] png) {
			this.id = id;
			this.exists = exists;
			this.png = png;
		}

		/**
		 * The image is read only when the flag is set. Otherwise the handler gets an empty array,
		 * not null.
		 */
		public static AssetData decode(net.minecraft.network.FriendlyByteBuf b) {
			String id = b.m_130136_(24);
			boolean ex = b.readBoolean();
			return new AssetData(id, ex, ex ? b.m_130101_(16064) : new byte[0]);
		}

		/**
		 * png is written only when exists is true, matching the conditional read in decode.
		 */
		public void encode(net.minecraft.network.FriendlyByteBuf b) {
			b.m_130072_(cut(id, 24), 24);
			b.writeBoolean(exists);
			if (exists)
				b.m_130087_(png);
		}

		public void handle(net.minecraftforge.network.NetworkEvent.Context ctx) {
			net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT,
					() -> () -> ru.selroro.client.ClientHooks.onAssetData(id, exists, png));
		}
	}

	/** S→C: данные шаблона паспорта. */
	public static final class TemplateData implements Packet {
		final String id;
		final boolean exists;
		final PassportTemplate template;

		public TemplateData(String id, boolean exists, PassportTemplate template) {
			this.id = id;
			this.exists = exists;
			this.template = template;
		}

		/**
		 * When the flag is false, a fresh PassportTemplate stands in for the body, so
		 * onTemplateData receives an object after decoding.
		 */
		public static TemplateData decode(net.minecraft.network.FriendlyByteBuf b) {
			String id = b.m_130136_(24);
			boolean ex = b.readBoolean();
			return new TemplateData(id, ex, ex ? readTemplate(b) : new PassportTemplate());
		}

		/**
		 * The template body follows only when exists is true, in writeTemplate's layout.
		 */
		public void encode(net.minecraft.network.FriendlyByteBuf b) {
			b.m_130072_(cut(id, 24), 24);
			b.writeBoolean(exists);
			if (exists)
				writeTemplate(b, template);
		}

		public void handle(net.minecraftforge.network.NetworkEvent.Context ctx) {
			net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT,
					() -> () -> ru.selroro.client.ClientHooks.onTemplateData(id, exists, template));
		}
	}

	/** S→C: открыть редактор шаблона паспорта (с опциональным пресетом). */
	public static final class OpenTemplateEditor implements Packet {
		public final String preset;

		/**
		 * Delegates with an empty preset; the other constructor also maps null to empty.
		 */
		public OpenTemplateEditor() {
			this("");
		}

		public OpenTemplateEditor(String preset) {
			this.preset = preset == null ? "" : preset;
		}

		/**
		 * The preset is read with bound 16.
		 */
		public static OpenTemplateEditor decode(net.minecraft.network.FriendlyByteBuf b) {
			return new OpenTemplateEditor(b.m_130136_(16));
		}

		public void encode(net.minecraft.network.FriendlyByteBuf b) {
			b.m_130072_(preset, 16);
		}

		public void handle(net.minecraftforge.network.NetworkEvent.Context ctx) {
			net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT,
					() -> () -> ru.selroro.client.ClientHooks.openTemplateEditor(preset));
		}
	}

	/* ------------------------------------------------------------------
	 * S→C: открыть просмотр документа/паспорта.
	 * ------------------------------------------------------------------ */

	public static final class ViewRemote implements Packet {
		final boolean passport;
		/**
		 * The tag is read with a null check in decode, and a missing tag becomes an empty
		 * CompoundTag.
		 */
		final net.minecraft.nbt.CompoundTag tag;
		final int status;
		final java.util.List<String> lines;
		final String from;

		public ViewRemote(boolean passport, net.minecraft.nbt.CompoundTag tag, int status,
				java.util.List<String> lines, String from) {
			this.passport = passport;
			this.tag = tag;
			this.status = status;
			this.lines = lines;
			this.from = from;
		}

		/**
		 * Order is the passport flag, the NBT tag, status, up to 32 lines of at most 300
		 * characters, then from with bound 40. A null tag from the stream is replaced with an
		 * empty CompoundTag.
		 */
		public static ViewRemote decode(net.minecraft.network.FriendlyByteBuf b) {
			boolean pass = b.readBoolean();
			net.minecraft.nbt.CompoundTag tag = b.m_130260_();
			int status = b.m_130242_();
			int n = Math.min(32, b.m_130242_());
			java.util.List<String> lines = new java.util.ArrayList<>();
			for (int i = 0; i < n; i++)
				lines.add(b.m_130136_(300));
			return new ViewRemote(pass, tag == null ? new net.minecraft.nbt.CompoundTag() : tag, status,
					lines, b.m_130136_(40));
		}

		/**
		 * Mirrors decode. The line count is capped at 32 before the lines so the reader's loop
		 * stays aligned, and from is cut to 40 last.
		 */
		public void encode(net.minecraft.network.FriendlyByteBuf b) {
			b.writeBoolean(passport);
			b.m_130079_(tag);
			b.m_130130_(status);
			int n = Math.min(32, lines.size());
			b.m_130130_(n);
			for (int i = 0; i < n; i++)
				b.m_130072_(cut(lines.get(i), 300), 300);
			b.m_130072_(cut(from, 40), 40);
		}

		public void handle(net.minecraftforge.network.NetworkEvent.Context ctx) {
			net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT,
					() -> () -> ru.selroro.client.ClientHooks.onViewRemote(passport, tag, status, lines,
							from));
		}
	}

	/* ==================================================================
	 * Административная панель.
	 * ================================================================== */

	/** C→S: открыть панель админа (с опциональным поиском сразу). */
	public static final class AdminOpen implements Packet {
		final String query;

		public AdminOpen(String query) {
			// A null query becomes empty, and the query is cut to 64 characters when sent.
			this.query = query == null ? "" : query;
		}

		public static AdminOpen decode(net.minecraft.network.FriendlyByteBuf b) {
			return new AdminOpen(b.m_130136_(64));
		}

		public void encode(net.minecraft.network.FriendlyByteBuf b) {
			b.m_130072_(cut(query, 64), 64);
		}

		/**
		 * Ignored without a sender; AdminService.sendPanel is called with the query, an empty
		 * string and true.
		 */
		public void handle(net.minecraftforge.network.NetworkEvent.Context ctx) {
			var sp = ctx.getSender();
			if (sp != null)
				ru.selroro.server.AdminService.sendPanel(sp, query, "", true);
		}
	}

	/** C→S: действие админа. */
	public static final class AdminAction implements Packet {
		final int action;
		final String id;
		final java.util.List<String> targets;
		final int count;
		final String query;

		/**
		 * A null id or query becomes an empty string, and null targets become an empty immutable
		 * list, so encode can call cut and size without null checks.
		 */
		public AdminAction(int action, String id, java.util.List<String> targets, int count, String query) {
			this.action = action;
			this.id = id == null ? "" : id;
			this.targets = targets == null ? java.util.List.of() : targets;
			this.count = count;
			this.query = query == null ? "" : query;
		}

		/**
		 * Reads action, id (bound 64), a capped count of up to 32 target names of 16 characters
		 * each, then count and query (bound 64). Because the count comes before the names, the
		 * reader knows where the trailing scalars begin.
		 */
		public static AdminAction decode(net.minecraft.network.FriendlyByteBuf b) {
			int action = b.m_130242_();
			String id = b.m_130136_(64);
			int n = Math.min(32, b.m_130242_());
			java.util.List<String> t = new java.util.ArrayList<>();
			for (int i = 0; i < n; i++)
				t.add(b.m_130136_(16));
			return new AdminAction(action, id, t, b.m_130242_(), b.m_130136_(64));
		}

		/**
		 * Same order as decode. Targets beyond 32 are dropped, and each name is cut to 16
		 * characters.
		 */
		public void encode(net.minecraft.network.FriendlyByteBuf b) {
			b.m_130130_(action);
			b.m_130072_(cut(id, 64), 64);
			int n = Math.min(32, targets.size());
			b.m_130130_(n);
			for (int i = 0; i < n; i++)
				b.m_130072_(cut(targets.get(i), 16), 16);
			b.m_130130_(count);
			b.m_130072_(cut(query, 64), 64);
		}

		/**
		 * Ignored without a sender; AdminService.handle receives every decoded field.
		 */
		public void handle(net.minecraftforge.network.NetworkEvent.Context ctx) {
			var sp = ctx.getSender();
			if (sp != null)
				ru.selroro.server.AdminService.handle(sp, action, id, targets, count, query);
		}
	}

	/** S→C: данные панели админа. */
	public static final class AdminData implements Packet {
		/**
		 * Caps the stamp, template and registry rows per message in both encode and decode.
		 * Presets are capped at 64 and players at 500 instead.
		 */
		public static final int MAX_ROWS = 300;

		/**
		 * Sent first as a single value and read back before any list.
		 */
		public int flags;

		public String message = "";
		public boolean ok = true;
		public final java.util.List<ru.selroro.model.StampModel> stamps = new java.util.ArrayList<>();
		public final java.util.List<Tpl> templates = new java.util.ArrayList<>();
		/**
		 * Each preset is a two-element array: index 0 is written with bound 16 and index 1 with
		 * bound 60.
		 */
		public final java.util.List<String[]> presets = new java.util.ArrayList<>();
		public final java.util.List<Reg> registry = new java.util.ArrayList<>();
		public final java.util.List<String> players = new java.util.ArrayList<>();

		/**
		 * Reads five sections in a fixed order, stamps, templates, presets, registry and players,
		 * each preceded by its capped count. Only id, org, ownerName, created, the three flags and
		 * kind travel for a stamp; other StampModel fields keep whatever a new model holds.
		 */
		public static AdminData decode(net.minecraft.network.FriendlyByteBuf b) {
			AdminData d = new AdminData();
			d.flags = b.m_130242_();
			d.message = b.m_130136_(300);
			d.ok = b.readBoolean();
			int n = Math.min(MAX_ROWS, b.m_130242_());
			for (int i = 0; i < n; i++) {
				ru.selroro.model.StampModel m = new ru.selroro.model.StampModel();
				m.id = b.m_130136_(32);
				m.org = b.m_130136_(Limits.STAMP_ORG);
				m.ownerName = b.m_130136_(40);
				m.created = b.m_130136_(16);
				m.approved = b.readBoolean();
				m.everApproved = b.readBoolean();
				m.hasImage = b.readBoolean();
				m.kind = b.m_130242_();
				d.stamps.add(m);
			}
			// Tpl arguments are evaluated left to right, so the record receives id, name, owner,
			// created, approved and fields in the order encode wrote them.
			n = Math.min(MAX_ROWS, b.m_130242_());
			for (int i = 0; i < n; i++)
				d.templates.add(new Tpl(b.m_130136_(24), b.m_130136_(60), b.m_130136_(40), b.m_130136_(16),
						b.readBoolean(), b.m_130242_()));
			n = Math.min(64, b.m_130242_());
			for (int i = 0; i < n; i++)
				d.presets.add(new String[] {b.m_130136_(16), b.m_130136_(60)});
			// The same left-to-right rule gives Reg its passport flag first and its time long
			// last, as encode writes them.
			n = Math.min(MAX_ROWS, b.m_130242_());
			for (int i = 0; i < n; i++)
				d.registry.add(new Reg(b.readBoolean(), b.m_130136_(64), b.m_130136_(24), b.m_130136_(32),
						b.m_130136_(40), b.m_130136_(16), b.readBoolean(), b.readLong()));
			n = Math.min(500, b.m_130242_());
			for (int i = 0; i < n; i++)
				d.players.add(b.m_130136_(16));
			return d;
		}

		/**
		 * Section order and per-row field order must match decode exactly. Each section writes
		 * min(cap, size) as the count and then exactly that many rows, so 350 stamps send a count
		 * of 300 and only the first 300 rows.
		 */
		public void encode(net.minecraft.network.FriendlyByteBuf b) {
			b.m_130130_(flags);
			b.m_130072_(cut(message, 300), 300);
			b.writeBoolean(ok);
			int n = Math.min(MAX_ROWS, stamps.size());
			b.m_130130_(n);
			for (int i = 0; i < n; i++) {
				ru.selroro.model.StampModel m = stamps.get(i);
				b.m_130072_(cut(m.id, 32), 32);
				b.m_130072_(cut(m.org, Limits.STAMP_ORG), Limits.STAMP_ORG);
				b.m_130072_(cut(m.ownerName, 40), 40);
				b.m_130072_(cut(m.created, 16), 16);
				b.writeBoolean(m.approved);
				b.writeBoolean(m.everApproved);
				b.writeBoolean(m.hasImage);
				b.m_130130_(m.kind);
			}
			n = Math.min(MAX_ROWS, templates.size());
			b.m_130130_(n);
			for (int i = 0; i < n; i++) {
				Tpl t = templates.get(i);
				b.m_130072_(cut(t.id(), 24), 24);
				b.m_130072_(cut(t.name(), 60), 60);
				b.m_130072_(cut(t.owner(), 40), 40);
				b.m_130072_(cut(t.created(), 16), 16);
				b.writeBoolean(t.approved());
				b.m_130130_(t.fields());
			}
			n = Math.min(64, presets.size());
			b.m_130130_(n);
			for (int i = 0; i < n; i++) {
				b.m_130072_(cut(presets.get(i)[0], 16), 16);
				b.m_130072_(cut(presets.get(i)[1], 60), 60);
			}
			n = Math.min(MAX_ROWS, registry.size());
			b.m_130130_(n);
			for (int i = 0; i < n; i++) {
				Reg r = registry.get(i);
				b.writeBoolean(r.passport());
				b.m_130072_(cut(r.id(), 64), 64);
				b.m_130072_(cut(r.kind(), 24), 24);
				b.m_130072_(cut(r.number(), 32), 32);
				b.m_130072_(cut(r.author(), 40), 40);
				b.m_130072_(cut(r.date(), 16), 16);
				b.writeBoolean(r.revoked());
				b.writeLong(r.time());
			}
			n = Math.min(500, players.size());
			b.m_130130_(n);
			for (int i = 0; i < n; i++)
				b.m_130072_(cut(players.get(i), 16), 16);
		}

		/**
		 * The whole decoded object is handed to ClientHooks.onAdminData on the client.
		 */
		public void handle(net.minecraftforge.network.NetworkEvent.Context ctx) {
			net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT,
					() -> () -> ru.selroro.client.ClientHooks.onAdminData(this));
		}

		/**
		 * Row for one template in the admin data. id, name, owner and created are sent with bounds
		 * 24, 60, 40 and 16, and fields as a single int.
		 */
		public record Tpl(String id, String name, String owner, String created, boolean approved,
				int fields) {}

		/**
		 * Row for one registry entry. Its strings are bounded at 64, 24, 32, 40 and 16 in
		 * declaration order, and time is sent as a long.
		 */
		public record Reg(boolean passport, String id, String kind, String number, String author, String date,
				boolean revoked, long time) {}
	}

	/**
	 * Returns empty for null; otherwise returns the string unchanged if it fits, or its first max
	 * characters. For example, cut("abcdef", 4) gives "abcd". It is applied before bounded string
	 * writes so that the text stays within the length passed with it.
	 */
	private static String cut(String s, int max) {
		if (s == null)
			return "";
		return s.length() <= max ? s : s.substring(0, max);
	}

	private static void writeInts(net.minecraft.network.FriendlyByteBuf b, int[] a) {
		// A null array is written as an empty one, so the sender needs no null check.
		b.m_130089_(a == null ? new int[0] : a);
	}

	/**
	 * Reads an int array with bound 908. SaveDoc, CoSign and IssuePassport use it for their sig
	 * field, mirroring writeInts.
	 */
	private static int[] readInts(net.minecraft.network.FriendlyByteBuf b) {
		return b.m_130116_(908);
	}
}
