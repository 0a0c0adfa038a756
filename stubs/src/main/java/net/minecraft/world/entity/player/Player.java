// Stand-in for Minecraft's Player: inventory, abilities, game mode, attack strength and the melee attack.
package net.minecraft.world.entity.player;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private GameType gameType = GameType.SURVIVAL;
    private ItemStack lastItemInMainHand = ItemStack.EMPTY;
    private Component overlayMessage;
    public FishingHook fishing;
    public int experienceLevel;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    @Override
    protected void createAttributes(AttributeMap map) {
        super.createAttributes(map);
        map.add(Attributes.MOVEMENT_SPEED, 0.1);
        map.add(Attributes.ATTACK_DAMAGE, 1.0);
        map.add(Attributes.ENTITY_INTERACTION_RANGE, 3.0);
        map.add(Attributes.BLOCK_INTERACTION_RANGE, 4.5);
        map.add(Attributes.LUCK, 0.0);
    }

    public Component getName() {
        return Component.literal(name);
    }

    public String getScoreboardName() {
        return name;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    // Game mode

    public GameType gameMode() {
        return gameType;
    }

    public boolean setGameMode(GameType gameType) {
        if (this.gameType == gameType) {
            return false;
        }
        this.gameType = gameType;
        gameType.updatePlayerAbilities(abilities);
        return true;
    }

    public boolean isCreative() {
        return gameType == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameType == GameType.SPECTATOR;
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public boolean canInteractWithLevel() {
        return isAlive() && !isSpectator();
    }

    public boolean canHarmPlayer(Player other) {
        // Always true here, where Minecraft returns false when both players are on a team that
        // disallows friendly fire.
        return true;
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source) || abilities.invulnerable && !source.is(
                net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL);
    }

    /** The action bar text (the game shows it above the hotbar); the stand-in keeps the last one. */
    public void sendOverlayMessage(Component message) {
        this.overlayMessage = message;
    }

    public Component getOverlayMessage() {
        return overlayMessage;
    }

    // Equipment lives in the inventory

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return inventory == null ? ItemStack.EMPTY : inventory.getItem(inventory.slotOf(slot));
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(inventory.slotOf(slot), stack);
    }

    /** The ammunition a bow or crossbow would shoot: the held arrow first, then the inventory's; creative gets one. */
    public ItemStack getProjectile(ItemStack weapon) {
        if (!(weapon.getItem() instanceof BowItem) && !(weapon.getItem() instanceof CrossbowItem)) {
            return ItemStack.EMPTY;
        }
        // Only arrow items count as ammunition here, where Minecraft also lets a crossbow use a
        // firework rocket held in either hand.
        if (getOffhandItem().getItem() instanceof ArrowItem) {
            return getOffhandItem();
        }
        if (getMainHandItem().getItem() instanceof ArrowItem) {
            return getMainHandItem();
        }
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.getItem() instanceof ArrowItem) {
                return stack;
            }
        }
        return hasInfiniteMaterials() ? new ItemStack(Items.ARROW) : ItemStack.EMPTY;
    }

    // Ticking

    @Override
    public void tick() {
        super.tick();
        ItemStack mainHand = getMainHandItem();
        if (!ItemStack.matches(lastItemInMainHand, mainHand)) {
            if (!ItemStack.isSameItem(lastItemInMainHand, mainHand)) {
                resetAttackStrengthTicker();
            }
            lastItemInMainHand = mainHand.copy();
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!level().isClientSide() && getHealth() > 0.0F && !isSpectator()) {
            for (Entity entity : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
                if (!entity.isRemoved()) {
                    entity.playerTouch(this);
                }
            }
        }
    }

    /** Players are not removed when they die; the console respawns them. */
    @Override
    protected void tickDeath() {
        deathTime++;
    }

    @Override
    protected float getFlyingSpeed() {
        // Abilities are ignored here. Minecraft uses the abilities' flying speed, doubled when
        // sprinting, while the player is flying and riding nothing.
        return isSprinting() ? 0.025999999F : 0.02F;
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        if (abilities.mayfly) {
            return false;
        }
        return super.causeFallDamage(fallDistance, multiplier, source);
    }

    // Melee

    public float getCurrentItemAttackStrengthDelay() {
        return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0);
    }

    public float getAttackStrengthScale(float adjustTicks) {
        return Mth.clamp((attackStrengthTicker + adjustTicks) / getCurrentItemAttackStrengthDelay(), 0.0F, 1.0F);
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    /** Adds (or with a negative amount takes) experience levels, never below zero (anvil and enchanting table costs). */
    public void giveExperienceLevels(int levels) {
        experienceLevel = Math.max(0, experienceLevel + levels);
    }

    public double entityInteractionRange() {
        return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
    }

    /** Whether the target is in melee reach: the held weapon's attack range when it has one, else the interaction range. */
    public boolean isWithinAttackRange(Entity target) {
        AttackRange range = getMainHandItem().get(DataComponents.ATTACK_RANGE);
        double distance = Math.sqrt(target.getBoundingBox().distanceToSqr(getEyePosition()));
        if (range == null) {
            return distance <= entityInteractionRange() + (isCreative() ? 2.0 : 0.0);
        }
        return distance >= range.effectiveMinReach(isCreative()) - range.hitboxMargin()
                && distance <= range.effectiveMaxReach(isCreative()) + range.hitboxMargin();
    }

    /**
     * The melee attack: NeoForge's AttackEntityEvent first (cancelling stops it), then the damage from the
     * attack damage attribute, enchantments, attack strength, a critical fall hit and the weapon's bonus (the
     * mace's smash), dealt through hurtServer, with knockback and weapon wear.
     */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) {
            return;
        }
        if (!target.isAttackable() || !(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        ItemStack weapon = getMainHandItem();
        boolean smash = weapon.getItem() instanceof MaceItem && MaceItem.canSmashAttack(this);
        DamageSource source = smash ? damageSources().mace(this) : damageSources().playerAttack(this);
        float baseDamage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        float enchantDamage = EnchantmentHelper.modifyDamage(serverLevel, weapon, target, source, baseDamage) - baseDamage;
        float strength = getAttackStrengthScale(0.5F);
        baseDamage *= 0.2F + strength * strength * 0.8F;
        enchantDamage *= strength;
        resetAttackStrengthTicker();
        boolean strong = strength > 0.9F;
        boolean critical = strong && fallDistance > 0.0 && !onGround() && !onClimbable() && !isInWater()
                && !hasEffect(MobEffects.BLINDNESS) && !isPassenger() && target instanceof LivingEntity && !isSprinting();
        if (critical) {
            baseDamage *= 1.5F;
        }
        baseDamage += weapon.getItem().getAttackDamageBonus(target, baseDamage, source);
        float damage = baseDamage + enchantDamage;
        if (!target.hurtServer(serverLevel, source, damage)) {
            return;
        }
        float knockback = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK) + (isSprinting() && strong ? 1.0F : 0.0F);
        if (knockback > 0.0F && target instanceof LivingEntity living) {
            float yaw = getYRot() * Mth.DEG_TO_RAD;
            living.knockback(knockback * 0.5F, Mth.sin(yaw), -Mth.cos(yaw));
            setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
            setSprinting(false);
        }
        if (smash) {
            setDeltaMovement(getDeltaMovement().x, 0.01, getDeltaMovement().z);
            syncVelocity = true;
            resetFallDistance();
        }
        // Unlike Minecraft's attack, no sweeping hit, post-attack enchantment effects such as
        // setting the target on fire, or food exhaustion follow here.
        if (!weapon.isEmpty() && weapon.isDamageableItem() && target instanceof LivingEntity) {
            weapon.hurtAndBreak(1, this, EquipmentSlot.MAINHAND);
        }
    }
}
