// Stand-in for Minecraft's ListTag: a mutable list over adventure-nbt's ListBinaryTag.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

public class ListTag implements Tag {
    private final List<BinaryTag> items = new ArrayList<>();

    public ListTag() {
    }

    ListTag(ListBinaryTag list) {
        list.forEach(items::add);
    }

    @Override
    public ListBinaryTag binary() {
        return ListBinaryTag.from(items);
    }

    public boolean add(Tag value) {
        return items.add(value.binary());
    }

    public Stream<CompoundTag> compoundStream() {
        // Changes made to the streamed compounds never reach this list, unlike the game's, which
        // streams its own element objects.
        return items.stream().filter(CompoundBinaryTag.class::isInstance)
                .map(item -> new CompoundTag((CompoundBinaryTag) item));
    }
}
