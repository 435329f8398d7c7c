// Stands in for Minecraft's net.minecraft.network.chat.ComponentSerialization.
package net.minecraft.network.chat;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;

public final class ComponentSerialization {
    private static final int MAX_STRING = 262144;

    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(encodeTree(input, ops));
        }

        @Override
        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(Pair.of(decodeTree(ops, input), input));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Not a component: " + e.getMessage());
            }
        }
    };
    public static final Codec<Component> FLAT_CODEC = CODEC;
    public static final StreamCodec<ByteBuf, Component> TRUSTED_CONTEXT_FREE_STREAM_CODEC = StreamCodec.of(
            ComponentSerialization::write, ComponentSerialization::read);
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = TRUSTED_CONTEXT_FREE_STREAM_CODEC.cast();
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> OPTIONAL_STREAM_CODEC = ByteBufCodecs.optional(STREAM_CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> TRUSTED_OPTIONAL_STREAM_CODEC = OPTIONAL_STREAM_CODEC;

    private ComponentSerialization() {
    }

    private static void writeString(ByteBuf buf, String s) {
        Utf8String.write(buf, s, MAX_STRING);
    }

    private static String readString(ByteBuf buf) {
        return Utf8String.read(buf, MAX_STRING);
    }

    private static void writeFlag(ByteBuf buf, Boolean flag) {
        buf.writeByte(flag == null ? 0 : flag ? 2 : 1);
    }

    private static Boolean readFlag(ByteBuf buf) {
        byte b = buf.readByte();
        return b == 0 ? null : b == 2;
    }

    private static void write(ByteBuf buf, Component c) {
        ComponentContents contents = c.getContents();
        if (contents instanceof TranslatableContents t) {
            buf.writeByte(1);
            writeString(buf, t.getKey());
            buf.writeBoolean(t.getFallback() != null);
            if (t.getFallback() != null) {
                writeString(buf, t.getFallback());
            }
            VarInt.write(buf, t.getArgs().length);
            for (Object arg : t.getArgs()) {
                writeArg(buf, arg);
            }
        } else if (contents instanceof KeybindContents k) {
            buf.writeByte(2);
            writeString(buf, k.name());
        } else if (contents instanceof PlainTextContents p) {
            buf.writeByte(0);
            writeString(buf, p.text());
        } else {
            buf.writeByte(0);
            writeString(buf, "");
        }
        Style s = c.getStyle();
        buf.writeBoolean(s.getColor() != null);
        if (s.getColor() != null) {
            buf.writeInt(s.getColor().getValue());
        }
        writeFlag(buf, s.boldRaw());
        writeFlag(buf, s.italicRaw());
        writeFlag(buf, s.underlinedRaw());
        writeFlag(buf, s.strikethroughRaw());
        writeFlag(buf, s.obfuscatedRaw());
        buf.writeBoolean(s.getClickEvent() != null);
        if (s.getClickEvent() != null) {
            buf.writeByte(s.getClickEvent().getAction().ordinal());
            writeString(buf, s.getClickEvent().getValue());
        }
        Component hoverText = s.getHoverEvent() == null ? null : s.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
        buf.writeBoolean(hoverText != null);
        if (hoverText != null) {
            write(buf, hoverText);
        }
        buf.writeBoolean(s.getInsertion() != null);
        if (s.getInsertion() != null) {
            writeString(buf, s.getInsertion());
        }
        buf.writeBoolean(s.fontRaw() != null);
        if (s.fontRaw() != null) {
            writeString(buf, s.fontRaw().toString());
        }
        VarInt.write(buf, c.getSiblings().size());
        for (Component sibling : c.getSiblings()) {
            write(buf, sibling);
        }
    }

    private static void writeArg(ByteBuf buf, Object arg) {
        if (arg instanceof Component comp) {
            buf.writeByte(0);
            write(buf, comp);
        } else if (arg instanceof Integer i) {
            buf.writeByte(2);
            buf.writeInt(i);
        } else if (arg instanceof Long l) {
            buf.writeByte(3);
            buf.writeLong(l);
        } else if (arg instanceof Double d) {
            buf.writeByte(4);
            buf.writeDouble(d);
        } else if (arg instanceof Float f) {
            buf.writeByte(5);
            buf.writeFloat(f);
        } else if (arg instanceof Boolean b) {
            buf.writeByte(6);
            buf.writeBoolean(b);
        } else {
            buf.writeByte(1);
            writeString(buf, String.valueOf(arg));
        }
    }

    private static Object readArg(ByteBuf buf) {
        return switch (buf.readByte()) {
            case 0 -> read(buf);
            case 2 -> buf.readInt();
            case 3 -> buf.readLong();
            case 4 -> buf.readDouble();
            case 5 -> buf.readFloat();
            case 6 -> buf.readBoolean();
            default -> readString(buf);
        };
    }

    private static Component read(ByteBuf buf) {
        MutableComponent c;
        switch (buf.readByte()) {
            case 1 -> {
                String key = readString(buf);
                String fallback = buf.readBoolean() ? readString(buf) : null;
                Object[] args = new Object[VarInt.read(buf)];
                for (int i = 0; i < args.length; i++) {
                    args[i] = readArg(buf);
                }
                c = MutableComponent.create(new TranslatableContents(key, fallback, args));
            }
            case 2 -> c = Component.keybind(readString(buf));
            default -> c = Component.literal(readString(buf));
        }
        TextColor color = buf.readBoolean() ? TextColor.fromRgb(buf.readInt()) : null;
        Boolean bold = readFlag(buf);
        Boolean italic = readFlag(buf);
        Boolean underlined = readFlag(buf);
        Boolean strikethrough = readFlag(buf);
        Boolean obfuscated = readFlag(buf);
        ClickEvent click = null;
        if (buf.readBoolean()) {
            ClickEvent.Action action = ClickEvent.Action.values()[buf.readByte()];
            click = new ClickEvent(action, readString(buf));
        }
        HoverEvent hover = buf.readBoolean() ? new HoverEvent(HoverEvent.Action.SHOW_TEXT, read(buf)) : null;
        String insertion = buf.readBoolean() ? readString(buf) : null;
        ResourceLocation font = buf.readBoolean() ? ResourceLocation.parse(readString(buf)) : null;
        c.setStyle(Style.create(color, bold, italic, underlined, strikethrough, obfuscated, click, hover, insertion, font));
        int siblings = VarInt.read(buf);
        for (int i = 0; i < siblings; i++) {
            c.append(read(buf));
        }
        return c;
    }

    private static <T> T encodeTree(Component c, DynamicOps<T> ops) {
        Map<T, T> map = new LinkedHashMap<>();
        ComponentContents contents = c.getContents();
        if (contents instanceof TranslatableContents t) {
            map.put(ops.createString("translate"), ops.createString(t.getKey()));
            if (t.getFallback() != null) {
                map.put(ops.createString("fallback"), ops.createString(t.getFallback()));
            }
            if (t.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object arg : t.getArgs()) {
                    if (arg instanceof Component comp) {
                        args.add(encodeTree(comp, ops));
                    } else if (arg instanceof Integer n) {
                        args.add(ops.createInt(n));
                    } else if (arg instanceof Long n) {
                        args.add(ops.createLong(n));
                    } else if (arg instanceof Float n) {
                        args.add(ops.createFloat(n));
                    } else if (arg instanceof Number n) {
                        args.add(ops.createDouble(n.doubleValue()));
                    } else if (arg instanceof Boolean b) {
                        args.add(ops.createBoolean(b));
                    } else {
                        args.add(ops.createString(String.valueOf(arg)));
                    }
                }
                map.put(ops.createString("with"), ops.createList(args.stream()));
            }
        } else if (contents instanceof KeybindContents k) {
            map.put(ops.createString("keybind"), ops.createString(k.name()));
        } else {
            String text = contents instanceof PlainTextContents p ? p.text() : "";
            map.put(ops.createString("text"), ops.createString(text));
        }
        Style s = c.getStyle();
        if (s.getColor() != null) {
            map.put(ops.createString("color"), ops.createString(s.getColor().serialize()));
        }
        putFlag(map, ops, "bold", s.boldRaw());
        putFlag(map, ops, "italic", s.italicRaw());
        putFlag(map, ops, "underlined", s.underlinedRaw());
        putFlag(map, ops, "strikethrough", s.strikethroughRaw());
        putFlag(map, ops, "obfuscated", s.obfuscatedRaw());
        if (s.getClickEvent() != null) {
            Map<T, T> click = new LinkedHashMap<>();
            click.put(ops.createString("action"), ops.createString(s.getClickEvent().getAction().getSerializedName()));
            click.put(ops.createString("value"), ops.createString(s.getClickEvent().getValue()));
            map.put(ops.createString("clickEvent"), ops.createMap(click));
        }
        Component hoverText = s.getHoverEvent() == null ? null : s.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
        if (hoverText != null) {
            Map<T, T> hover = new LinkedHashMap<>();
            hover.put(ops.createString("action"), ops.createString("show_text"));
            hover.put(ops.createString("contents"), encodeTree(hoverText, ops));
            map.put(ops.createString("hoverEvent"), ops.createMap(hover));
        }
        if (s.getInsertion() != null) {
            map.put(ops.createString("insertion"), ops.createString(s.getInsertion()));
        }
        if (s.fontRaw() != null) {
            map.put(ops.createString("font"), ops.createString(s.fontRaw().toString()));
        }
        if (!c.getSiblings().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (Component sibling : c.getSiblings()) {
                extra.add(encodeTree(sibling, ops));
            }
            map.put(ops.createString("extra"), ops.createList(extra.stream()));
        }
        return ops.createMap(map);
    }

    private static <T> void putFlag(Map<T, T> map, DynamicOps<T> ops, String name, Boolean flag) {
        if (flag != null) {
            map.put(ops.createString(name), ops.createBoolean(flag));
        }
    }

    private static <T> Map<String, T> fields(DynamicOps<T> ops, T input) {
        Map<String, T> fields = new LinkedHashMap<>();
        ops.getMapValues(input).result().ifPresent(stream -> stream.forEach(pair ->
                ops.getStringValue(pair.getFirst()).result().ifPresent(key -> fields.put(key, pair.getSecond()))));
        return fields;
    }

    private static <T> String string(DynamicOps<T> ops, T value) {
        return value == null ? null : ops.getStringValue(value).result().orElse(null);
    }

    private static <T> Boolean flag(DynamicOps<T> ops, T value) {
        return value == null ? null : ops.getBooleanValue(value).result().orElse(null);
    }

    private static <T> Component decodeTree(DynamicOps<T> ops, T input) {
        Optional<String> plain = ops.getStringValue(input).result();
        if (plain.isPresent()) {
            return Component.literal(plain.get());
        }
        Map<String, T> f = fields(ops, input);
        MutableComponent c;
        if (f.containsKey("translate")) {
            List<Object> args = new ArrayList<>();
            if (f.containsKey("with")) {
                ops.getStream(f.get("with")).result().ifPresent(stream -> stream.forEach(arg -> {
                    Optional<String> str = ops.getStringValue(arg).result();
                    if (str.isPresent()) {
                        args.add(str.get());
                        return;
                    }
                    Optional<Number> num = ops.getNumberValue(arg).result();
                    if (num.isPresent()) {
                        args.add(num.get());
                        return;
                    }
                    args.add(decodeTree(ops, arg));
                }));
            }
            c = MutableComponent.create(new TranslatableContents(string(ops, f.get("translate")), string(ops, f.get("fallback")), args.toArray()));
        } else if (f.containsKey("keybind")) {
            c = Component.keybind(string(ops, f.get("keybind")));
        } else {
            String text = string(ops, f.get("text"));
            c = Component.literal(text == null ? "" : text);
        }
        String colorName = string(ops, f.get("color"));
        TextColor color = colorName == null ? null : TextColor.parseColor(colorName).result().orElse(null);
        ClickEvent click = null;
        if (f.containsKey("clickEvent")) {
            Map<String, T> ce = fields(ops, f.get("clickEvent"));
            ClickEvent.Action action = ClickEvent.Action.byName(string(ops, ce.get("action")));
            if (action != null) {
                click = new ClickEvent(action, string(ops, ce.get("value")));
            }
        }
        HoverEvent hover = null;
        if (f.containsKey("hoverEvent")) {
            Map<String, T> he = fields(ops, f.get("hoverEvent"));
            if (he.containsKey("contents")) {
                hover = new HoverEvent(HoverEvent.Action.SHOW_TEXT, decodeTree(ops, he.get("contents")));
            }
        }
        String fontName = string(ops, f.get("font"));
        c.setStyle(Style.create(color, flag(ops, f.get("bold")), flag(ops, f.get("italic")), flag(ops, f.get("underlined")),
                flag(ops, f.get("strikethrough")), flag(ops, f.get("obfuscated")), click, hover, string(ops, f.get("insertion")),
                fontName == null ? null : ResourceLocation.tryParse(fontName)));
        if (f.containsKey("extra")) {
            ops.getStream(f.get("extra")).result().ifPresent(stream -> stream.forEach(e -> c.append(decodeTree(ops, e))));
        }
        return c;
    }
}
