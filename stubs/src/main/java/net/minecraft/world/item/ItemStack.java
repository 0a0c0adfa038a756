// Stand-in for Minecraft's ItemStack: an item, a count and the stack's data components.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    private ItemStack(Void empty) {
        this.item = null;
        this.count = 0;
        this.components = new IdentityHashMap<>();
    }

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this(item, count, item.components());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = Objects.requireNonNull(item, "item");
        this.count = count;
        this.components = new IdentityHashMap<>(components);
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components);
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItemHolder().is(tag);
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        // Any damageable item counts as unstackable here. In the game, an undamaged damageable
        // item with a max stack size above 1 still counts as stackable.
        return getMaxStackSize() > 1 && !isDamageableItem();
    }

    // Data components

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (isEmpty()) {
            return null;
        }
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback)));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    // Durability

    public boolean isDamageableItem() {
        // The unbreakable component is ignored here. The game treats an item that has the
        // unbreakable component as not damageable, so in this stub such an item still takes
        // damage.
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public void hurtAndBreak(int amount, LivingEntity entity, InteractionHand hand) {
        hurtAndBreak(amount, entity, hand.asEquipmentSlot());
    }

    /**
     * Damages the item (each point may be saved by Unbreaking); at its maximum damage the item breaks
     * and the stack shrinks by one. Players with infinite materials (creative) take no damage.
     */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (!isDamageableItem() || amount <= 0 || entity.level().isClientSide()
                || entity instanceof Player player && player.hasInfiniteMaterials()) {
            return;
        }
        Holder<Enchantment> unbreaking = entity.level().registryAccess()
                .lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT).get(Enchantments.UNBREAKING)
                .map(holder -> (Holder<Enchantment>) holder).orElse(null);
        int unbreakingLevel = unbreaking == null ? 0 : EnchantmentHelper.getItemEnchantmentLevel(unbreaking, this);
        int taken = 0;
        for (int point = 0; point < amount; point++) {
            boolean armor = slot.isArmor();
            boolean saved = unbreakingLevel > 0 && (armor
                    ? entity.getRandom().nextFloat() < 0.6F * unbreakingLevel / (unbreakingLevel + 1.0F)
                    : entity.getRandom().nextInt(unbreakingLevel + 1) > 0);
            if (!saved) {
                taken++;
            }
        }
        int damage = getDamageValue() + taken;
        // Breaking only shrinks the stack and clears the damage here, with no break sound or
        // particles. The game instead leaves the damage at its maximum and runs the holder's
        // item-broken handling.
        if (damage >= getMaxDamage()) {
            shrink(1);
            set(DataComponents.DAMAGE, 0);
        } else {
            setDamageValue(damage);
        }
    }

    // Enchantments and display

    public ItemEnchantments getEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public boolean isEnchanted() {
        return !getEnchantments().isEmpty();
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        EnchantmentHelper.updateEnchantments(this, mutable -> mutable.upgrade(enchantment, level));
    }

    /** The item's rarity, one step higher (common becomes rare) when enchanted. */
    public Rarity getRarity() {
        Rarity rarity = getOrDefault(DataComponents.RARITY, Rarity.COMMON);
        if (!isEnchanted()) {
            return rarity;
        }
        return switch (rarity) {
            case COMMON, UNCOMMON -> Rarity.RARE;
            case RARE -> Rarity.EPIC;
            default -> rarity;
        };
    }

    public Component getHoverName() {
        return getItem().getName(this);
    }

    /**
     * The tooltip as the game lists it: the name, then each enchantment (stored ones for books) with its level.
     * A book's enchantment is followed by its description when the language has one ("<name key>.desc"), as
     * the usual enchantment-description add-on shows it.
     */
    public List<Component> getTooltipLines() {
        // Only the name and enchantment lines are built here. The game's tooltip also lists lore,
        // attribute modifiers, durability and other lines, which this stub leaves out.
        List<Component> lines = new ArrayList<>();
        MutableComponent name = Component.empty().append(getHoverName()).withStyle(getRarity().color());
        lines.add(name);
        boolean book = is(Items.ENCHANTED_BOOK);
        ItemEnchantments shown = book ? getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY) : getEnchantments();
        shown.entrySet().forEach(entry -> {
            lines.add(Enchantment.getFullname(entry.getKey(), entry.getValue()));
            if (book && entry.getKey().value().description() instanceof MutableComponent description
                    && description.getKey() != null && Language.getInstance().has(description.getKey() + ".desc")) {
                lines.add(Component.translatable(description.getKey() + ".desc").withStyle(ChatFormatting.DARK_GRAY));
            }
        });
        return lines;
    }

    // Use: the stack hands each step to its item

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public void onUseTick(Level level, LivingEntity entity, int remainingUseDuration) {
        getItem().onUseTick(level, entity, this, remainingUseDuration);
    }

    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) {
        getItem().releaseUsing(this, level, entity, timeLeft);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public static boolean isSameItem(ItemStack first, ItemStack second) {
        return first.is(second.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return isSameItem(first, second) && (first.isEmpty() && second.isEmpty() || first.components.equals(second.components));
    }

    public static boolean matches(ItemStack first, ItemStack second) {
        return first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    @Override
    public String toString() {
        return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem());
    }
}
