/*
 * Holds one immutable history record and converts it to and from an NBT compound for saving and a
 * network buffer for syncing. save and load use fixed string keys and store the type by its
 * serialized name, while encode and decode write fields positionally.
 */
package com.alsator.train.manifest;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public class DeliveryOrderHistoryEntry {
	private final DeliveryOrderHistoryType type;
	private final long tick;
	private final String title;
	private final String detail;

	public DeliveryOrderHistoryEntry(DeliveryOrderHistoryType type, long tick, String title, String detail) {
		this.type = type;
		this.tick = tick;
		this.title = title;
		this.detail = detail;
	}

	public DeliveryOrderHistoryType getType() {
		return this.type;
	}

	public long getTick() {
		return this.tick;
	}

	public String getTitle() {
		return this.title;
	}

	public String getDetail() {
		return this.detail;
	}

	/**
	 * All fields are final and String is immutable, so reusing the same references gives an
	 * independent entry.
	 */
	public DeliveryOrderHistoryEntry copy() {
		return new DeliveryOrderHistoryEntry(this.type, this.tick, this.title, this.detail);
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putString("Type", this.type.getSerializedName());
		tag.putLong("Tick", this.tick);
		tag.putString("Title", this.title);
		tag.putString("Detail", this.detail);
		return tag;
	}

	/**
	 * The type is restored through byName from the serialized name that save wrote.
	 */
	public static DeliveryOrderHistoryEntry load(CompoundTag tag) {
		return new DeliveryOrderHistoryEntry(
			DeliveryOrderHistoryType.byName(tag.getString("Type")),
			tag.getLong("Tick"),
			tag.getString("Title"),
			tag.getString("Detail")
		);
	}

	public void encode(FriendlyByteBuf buf) {
		buf.writeEnum(this.type);
		buf.writeLong(this.tick);
		buf.writeUtf(this.title);
		buf.writeUtf(this.detail);
	}

	/**
	 * Fields must be read in the same order encode wrote them, because the buffer has no keys. The
	 * type arrives as an enum ordinal, so both sides need the same constant order.
	 */
	public static DeliveryOrderHistoryEntry decode(FriendlyByteBuf buf) {
		return new DeliveryOrderHistoryEntry(
			buf.readEnum(DeliveryOrderHistoryType.class),
			buf.readLong(),
			buf.readUtf(),
			buf.readUtf()
		);
	}
}
