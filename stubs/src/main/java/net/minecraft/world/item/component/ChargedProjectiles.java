// Stand-in for Minecraft's ChargedProjectiles component: the projectiles loaded in a crossbow.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

public final class ChargedProjectiles {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());

    private final List<ItemStack> items;

    private ChargedProjectiles(List<ItemStack> items) {
        this.items = items;
    }

    public static ChargedProjectiles of(ItemStack stack) {
        return new ChargedProjectiles(List.of(stack.copy()));
    }

    public static ChargedProjectiles ofNonEmpty(List<ItemStack> stacks) {
        return new ChargedProjectiles(stacks.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toList());
    }

    public Stream<ItemStack> itemCopies() {
        return items.stream().map(ItemStack::copy);
    }

    public List<ItemStack> getItems() {
        return items.stream().map(ItemStack::copy).toList();
    }

    public boolean contains(net.minecraft.world.item.Item item) {
        return items.stream().anyMatch(stack -> stack.is(item));
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Vanilla also defines equals over the stacks and their components; this stub has none, so two
     * components with equal contents are unequal.
     */
    @Override
    public String toString() {
        return "ChargedProjectiles" + items;
    }
}
