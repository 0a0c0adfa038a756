// Stand-in for Minecraft's Zombie: a plain mob to summon and fight (no AI): 20 health, 2 armour.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Zombie extends LivingEntity {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    public Zombie(Level level) {
        this(EntityType.ZOMBIE, level);
    }

    @Override
    protected void createAttributes(AttributeMap map) {
        super.createAttributes(map);
        map.add(Attributes.ARMOR, 2.0);
        map.add(Attributes.ATTACK_DAMAGE, 3.0);
        // Unlike the game's zombie, follow range and reinforcement chance are not set here.
        map.add(Attributes.MOVEMENT_SPEED, 0.23);
    }
}
