package com.alsator.security;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A sealed locker: the id of its record in {@link LockerSeals}, and the owner's name.
 */
public record LockerSeal(UUID id, String owner) {

    public static final Codec<LockerSeal> CODEC =
            RecordCodecBuilder.create(i -> i.group(
                    UUIDUtil.CODEC.fieldOf("id").forGetter(LockerSeal::id),
                    Codec.STRING.optionalFieldOf("owner", "").forGetter(LockerSeal::owner)
            ).apply(i, LockerSeal::new));

    /** The owner name is bounded on the wire; 32 holds any player name. */
    public static final StreamCodec<RegistryFriendlyByteBuf, LockerSeal> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, LockerSeal::id,
                    ByteBufCodecs.stringUtf8(32), LockerSeal::owner,
                    LockerSeal::new);

    /**
     * Blank counts as no owner, so an owner of only spaces is no owner.
     */
    public boolean hasOwner() { return !owner.isBlank(); }
}
