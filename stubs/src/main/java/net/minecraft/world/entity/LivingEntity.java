// Stand-in for Minecraft's LivingEntity: health, armour, attributes, effects, equipment, damage, use-item, walking.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemAttributeModifiers> appliedEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    private float lastHurt;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    protected boolean dead;
    protected boolean jumping;
    private int noJumpDelay;
    public float xxa;
    public float yya;
    public float zza;
    protected int attackStrengthTicker;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap();
        createAttributes(attributes);
        this.health = getMaxHealth();
    }

    /** Adds this kind's attributes with their base values; subclasses change the bases. */
    protected void createAttributes(AttributeMap map) {
        map.add(Attributes.MAX_HEALTH, 20.0);
        map.add(Attributes.MAX_ABSORPTION, 0.0);
        map.add(Attributes.ARMOR, 0.0);
        map.add(Attributes.ARMOR_TOUGHNESS, 0.0);
        map.add(Attributes.KNOCKBACK_RESISTANCE, 0.0);
        map.add(Attributes.MOVEMENT_SPEED, 0.7);
        map.add(Attributes.ATTACK_DAMAGE, 2.0);
        map.add(Attributes.ATTACK_SPEED, 4.0);
        map.add(Attributes.ATTACK_KNOCKBACK, 0.0);
        map.add(Attributes.GRAVITY, 0.08);
        map.add(Attributes.JUMP_STRENGTH, 0.42);
        map.add(Attributes.SAFE_FALL_DISTANCE, 3.0);
        map.add(Attributes.FALL_DAMAGE_MULTIPLIER, 1.0);
    }

    // Attributes

    public AttributeMap getAttributes() {
        detectEquipmentUpdates();
        return attributes;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return getAttributes().getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return getAttributes().getValue(attribute);
    }

    /** Keeps the attribute modifiers of the worn and held items in step with the equipment. */
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemAttributeModifiers current = getItemBySlot(slot).getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS,
                    ItemAttributeModifiers.EMPTY);
            ItemAttributeModifiers applied = appliedEquipment.getOrDefault(slot, ItemAttributeModifiers.EMPTY);
            if (current.equals(applied)) {
                continue;
            }
            Identifier id = Identifier.fromNamespaceAndPath("minecraft", "equipment/" + slot.getName());
            for (ItemAttributeModifiers.Entry entry : applied.modifiers()) {
                Holder<Attribute> attribute = Attributes.byId(entry.attribute());
                if (attribute != null && attributes.hasAttribute(attribute)) {
                    attributes.getInstance(attribute).removeModifier(id);
                }
            }
            for (ItemAttributeModifiers.Entry entry : current.modifiers()) {
                Holder<Attribute> attribute = Attributes.byId(entry.attribute());
                if (entry.slot() == slot && attribute != null && attributes.hasAttribute(attribute)) {
                    attributes.getInstance(attribute).addOrUpdateTransientModifier(new AttributeModifier(id,
                            current.total(entry.attribute(), slot), AttributeModifier.Operation.ADD_VALUE));
                }
            }
            appliedEquipment.put(slot, current);
        }
    }

    // Health, absorption, armour

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Mth.clamp(health, 0.0F, getMaxHealth());
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) {
            setHealth(getHealth() + amount);
        }
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float amount) {
        this.absorptionAmount = Mth.clamp(amount, 0.0F, getMaxAbsorption());
    }

    public float getMaxAbsorption() {
        return (float) getAttributeValue(Attributes.MAX_ABSORPTION);
    }

    public int getArmorValue() {
        return Mth.floor(getAttributeValue(Attributes.ARMOR));
    }

    // Effects

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public boolean addEffect(MobEffectInstance instance) {
        return addEffect(instance, null);
    }

    /** Adds the effect, or raises an existing one to a higher amplifier or, at the same amplifier, a longer duration. */
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        // A stronger or longer effect replaces the old instance outright here; Minecraft keeps the
        // weaker one as a hidden effect and resumes it when the stronger one ends.
        MobEffectInstance existing = activeEffects.get(instance.getEffect());
        if (existing == null) {
            activeEffects.put(instance.getEffect(), instance);
            instance.getEffect().value().onEffectStarted(this, instance.getAmplifier());
            return true;
        }
        if (instance.getAmplifier() > existing.getAmplifier()
                || instance.getAmplifier() == existing.getAmplifier() && instance.getDuration() > existing.getDuration()) {
            activeEffects.put(instance.getEffect(), instance);
            return true;
        }
        return false;
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public MobEffectInstance getEffect(DeferredHolder<MobEffect, ? extends MobEffect> effect) {
        return getEffect(holderOf(effect));
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect) != null;
    }

    public boolean removeEffect(DeferredHolder<MobEffect, ? extends MobEffect> effect) {
        return removeEffect(holderOf(effect));
    }

    @SuppressWarnings("unchecked")
    private static Holder<MobEffect> holderOf(DeferredHolder<MobEffect, ? extends MobEffect> effect) {
        return (Holder<MobEffect>) (Holder<?>) effect.holder();
    }

    protected void tickEffects() {
        Iterator<MobEffectInstance> iterator = activeEffects.values().iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().tick(this)) {
                iterator.remove();
            }
        }
    }

    // Equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand.asEquipmentSlot());
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand.asEquipmentSlot(), stack);
    }

    @Override
    public ItemStack getWeaponItem() {
        return getMainHandItem();
    }

    // Using items (bows, crossbows, tridents, shields)

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            useItemRemaining = stack.getUseDuration(this);
            usedHand = hand;
        }
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedHand;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
    }

    protected void updatingUsingItem() {
        if (!isUsingItem()) {
            return;
        }
        if (getItemInHand(usedHand) != useItem) {
            stopUsingItem();
            return;
        }
        useItem.onUseTick(level(), this, useItemRemaining);
        if (--useItemRemaining == 0 && !level().isClientSide()) {
            completeUsingItem();
        }
    }

    protected void completeUsingItem() {
        if (isUsingItem()) {
            ItemStack result = useItem.finishUsingItem(level(), this);
            if (result != useItem) {
                setItemInHand(usedHand, result);
            }
            stopUsingItem();
        }
    }

    public void releaseUsingItem() {
        if (isUsingItem()) {
            useItem.releaseUsing(level(), this, useItemRemaining);
        }
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /** Raising a shield blocks after 5 ticks, as the vanilla shield's block delay. */
    public boolean isBlocking() {
        return isUsingItem() && useItem.is(Items.SHIELD) && getTicksUsingItem() >= 5;
    }

    public ItemStack getItemBlockingWith() {
        return isBlocking() ? useItem : null;
    }

    private boolean isDamageSourceBlocked(DamageSource source) {
        Vec3 from = source.getSourcePosition();
        if (!isBlocking() || from == null || source.is(DamageTypeTags.BYPASSES_SHIELD)) {
            return false;
        }
        Vec3 toMe = position().subtract(from);
        return new Vec3(toMe.x, 0.0, toMe.z).normalize().dot(getViewVector(1.0F)) < 0.0;
    }

    // Damage

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean canFreeze() {
        // Only spectators are spared here; Minecraft also keeps entities from freezing when they
        // wear freeze-immune armour, such as leather.
        return !isSpectator();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) {
            return false;
        }
        if (amount < 0.0F) {
            amount = 0.0F;
        }
        boolean blocked = false;
        if (amount > 0.0F && isDamageSourceBlocked(source)) {
            amount = 0.0F;
            blocked = true;
        }
        boolean fullHit = true;
        if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (amount <= lastHurt) {
                return false;
            }
            actuallyHurt(level, source, amount - lastHurt);
            lastHurt = amount;
            fullHit = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(level, source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        if (fullHit && !blocked) {
            syncVelocity = true;
            if (!source.is(DamageTypeTags.NO_KNOCKBACK)) {
                double dx = 0.0;
                double dz = 0.0;
                if (source.getDirectEntity() instanceof Projectile projectile) {
                    dx = -projectile.getDeltaMovement().x;
                    dz = -projectile.getDeltaMovement().z;
                } else if (source.getSourcePosition() != null) {
                    dx = source.getSourcePosition().x - getX();
                    dz = source.getSourcePosition().z - getZ();
                }
                knockback(0.4, dx, dz);
            }
        }
        if (isDeadOrDying()) {
            die(source);
        }
        return !blocked || amount > 0.0F;
    }

    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source)) {
            return;
        }
        amount = getDamageAfterArmorAbsorb(source, amount);
        amount = getDamageAfterMagicAbsorb(source, amount);
        float afterAbsorption = Math.max(amount - getAbsorptionAmount(), 0.0F);
        setAbsorptionAmount(getAbsorptionAmount() - (amount - afterAbsorption));
        if (afterAbsorption != 0.0F) {
            setHealth(getHealth() - afterAbsorption);
        }
    }

    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            return amount;
        }
        hurtArmor(source, amount);
        return CombatRules.getDamageAfterAbsorb(this, amount, source, getArmorValue(),
                (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
    }

    protected void hurtArmor(DamageSource source, float amount) {
        int wear = (int) Math.max(1.0F, amount / 4.0F);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (slot.isArmor() && stack.isDamageableItem()) {
                stack.hurtAndBreak(wear, this, slot);
            }
        }
    }

    /**
     * Only Resistance lowers damage here; Minecraft then also applies the protection of
     * enchantments.
     */
    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        MobEffectInstance resistance = getEffect(MobEffects.RESISTANCE);
        if (resistance != null && !source.is(DamageTypeTags.BYPASSES_EFFECTS)) {
            amount = Math.max(amount * (25 - (resistance.getAmplifier() + 1) * 5) / 25.0F, 0.0F);
        }
        return amount;
    }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) {
            return;
        }
        while (x * x + z * z < 1.0E-5) {
            x = (random.nextDouble() - random.nextDouble()) * 0.01;
            z = (random.nextDouble() - random.nextDouble()) * 0.01;
        }
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y,
                motion.z / 2.0 - push.z);
    }

    /**
     * Only marks death and stops item use here; Minecraft also drops loot and experience and
     * broadcasts the death.
     */
    public void die(DamageSource source) {
        dead = true;
        stopUsingItem();
    }

    protected void tickDeath() {
        if (++deathTime >= 20 && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    /** Fall damage: the distance past the safe fall distance, times the multipliers, as damage of the source. */
    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        boolean handled = super.causeFallDamage(fallDistance, multiplier, source);
        double safe = getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        int damage = Mth.floor((fallDistance - safe) * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (damage > 0) {
            hurt(source, damage);
            return true;
        }
        return handled;
    }

    // Ticking and walking

    @Override
    public void tick() {
        super.tick();
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (isDeadOrDying()) {
            tickDeath();
        }
        if (!level().isClientSide()) {
            tickEffects();
        }
        // Frost here only thaws, by 2 per tick; Minecraft also raises it by 1 per tick while the
        // entity stands in powder snow.
        if (getTicksFrozen() > 0) {
            setTicksFrozen(Math.max(0, getTicksFrozen() - 2));
        }
        if (level() instanceof ServerLevel serverLevel && tickCount % 40 == 0 && isFullyFrozen() && canFreeze()) {
            hurtServer(serverLevel, damageSources().freeze(), 1.0F);
        }
        attackStrengthTicker++;
        detectEquipmentUpdates();
        updatingUsingItem();
        if (isDeadOrDying()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        }
        aiStep();
        if (getAbsorptionAmount() > getMaxAbsorption()) {
            setAbsorptionAmount(getMaxAbsorption());
        }
    }

    /** Whether this side moves the entity (the server for mobs; the client's player for players). */
    protected boolean isControlledByLocalInstance() {
        return !level().isClientSide();
    }

    public void aiStep() {
        if (noJumpDelay > 0) {
            noJumpDelay--;
        }
        if (!isControlledByLocalInstance()) {
            return;
        }
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(Math.abs(motion.x) < 0.003 ? 0.0 : motion.x, Math.abs(motion.y) < 0.003 ? 0.0 : motion.y,
                Math.abs(motion.z) < 0.003 ? 0.0 : motion.z);
        if (jumping) {
            if (isInWater()) {
                setDeltaMovement(getDeltaMovement().add(0.0, 0.04, 0.0));
            } else if (onGround() && noJumpDelay == 0) {
                jumpFromGround();
                noJumpDelay = 10;
            }
        } else {
            noJumpDelay = 0;
        }
        travel(new Vec3(xxa, yya, zza));
    }

    public boolean isJumping() {
        return jumping;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    /**
     * Jump Boost adds nothing here; Minecraft raises jump power by 0.1 per level of the effect.
     */
    protected float getJumpPower() {
        return (float) getAttributeValue(Attributes.JUMP_STRENGTH);
    }

    public void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, Math.max(getJumpPower(), motion.y), motion.z);
        if (isSprinting()) {
            float yaw = getYRot() * Mth.DEG_TO_RAD;
            setDeltaMovement(getDeltaMovement().add(-Mth.sin(yaw) * 0.2F, 0.0, Mth.cos(yaw) * 0.2F));
        }
    }

    public float getSpeed() {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    protected float getFlyingSpeed() {
        return 0.02F;
    }

    /**
     * Slow Falling and Levitation do not change gravity here; in Minecraft Slow Falling caps
     * falling gravity at 0.01 and Levitation lifts instead.
     */
    @Override
    protected double getDefaultGravity() {
        return getAttributeValue(Attributes.GRAVITY);
    }

    public void travel(Vec3 input) {
        if (isInWater()) {
            moveRelative(0.02F, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 motion = getDeltaMovement().multiply(0.8, 0.8, 0.8);
            setDeltaMovement(motion.x, motion.y - getGravity() / 16.0, motion.z);
            return;
        }
        // Ground friction here is always 0.6; Minecraft reads the friction of the block underfoot,
        // such as 0.98 for ice, and moves entities in lava with its own drag.
        float friction = onGround() ? 0.6F : 1.0F;
        float inertia = friction * 0.91F;
        Vec3 motion = handleRelativeFrictionAndCalculateMovement(input, friction);
        setDeltaMovement(motion.x * inertia, (motion.y - getGravity()) * 0.98F, motion.z * inertia);
    }

    public Vec3 handleRelativeFrictionAndCalculateMovement(Vec3 input, float friction) {
        moveRelative(getFrictionInfluencedSpeed(friction), input);
        setDeltaMovement(handleOnClimbable(getDeltaMovement()));
        move(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        if ((horizontalCollision || jumping) && onClimbable()) {
            motion = new Vec3(motion.x, 0.2, motion.z);
        }
        return motion;
    }

    private float getFrictionInfluencedSpeed(float friction) {
        return onGround() ? getSpeed() * (0.21600002F / (friction * friction * friction)) : getFlyingSpeed();
    }

    public void moveRelative(float amount, Vec3 input) {
        double lengthSqr = input.lengthSqr();
        if (lengthSqr < 1.0E-7) {
            return;
        }
        Vec3 scaled = (lengthSqr > 1.0 ? input.normalize() : input).scale(amount);
        float sin = Mth.sin(getYRot() * Mth.DEG_TO_RAD);
        float cos = Mth.cos(getYRot() * Mth.DEG_TO_RAD);
        setDeltaMovement(getDeltaMovement().add(scaled.x * cos - scaled.z * sin, scaled.y, scaled.z * cos + scaled.x * sin));
    }

    protected Vec3 handleOnClimbable(Vec3 motion) {
        if (!onClimbable()) {
            return motion;
        }
        resetFallDistance();
        double x = Mth.clamp(motion.x, -0.15F, 0.15F);
        double z = Mth.clamp(motion.z, -0.15F, 0.15F);
        double y = Math.max(motion.y, -0.15F);
        if (y < 0.0 && isShiftKeyDown()) {
            y = 0.0;
        }
        return new Vec3(x, y, z);
    }

    public boolean onClimbable() {
        return !isSpectator() && level().getBlockState(blockPosition()).is(BlockTags.CLIMBABLE);
    }
}
