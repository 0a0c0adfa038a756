// Stand-in for Minecraft's SingleQuadParticle: a particle drawn as one textured, coloured quad.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize;
    protected TextureAtlasSprite sprite;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
        // The size is fixed at 0.2, where the game picks a random size between 0.1 and 0.2.
        this.quadSize = 0.2F;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
            TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd);
        this.sprite = sprite;
        this.quadSize = 0.2F;
    }

    protected abstract Layer getLayer();

    public FacingCameraMode getFacingCameraMode() {
        return FacingCameraMode.LOOKAT_XYZ;
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public void setSpriteFromAge(SpriteSet sprites) {
        if (!removed) {
            setSprite(sprites.get(age, lifetime));
        }
    }

    public void setColor(float r, float g, float b) {
        this.rCol = r;
        this.gCol = g;
        this.bCol = b;
    }

    protected void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public enum Layer {
        OPAQUE,
        TRANSLUCENT
    }

    public enum FacingCameraMode {
        LOOKAT_XYZ,
        LOOKAT_Y
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[sprite=" + sprite + ", size=" + quadSize + ", age=" + age + "/" + lifetime
                + ", layer=" + getLayer() + ", facing=" + getFacingCameraMode() + "]";
    }
}
