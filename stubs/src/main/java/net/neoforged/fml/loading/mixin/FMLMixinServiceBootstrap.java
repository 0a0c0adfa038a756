// Stand-in for FML's Mixin service bootstrap: names the stand-in service to Mixin; nothing else to prepare.
package net.neoforged.fml.loading.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class FMLMixinServiceBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "FML stand-in";
    }

    @Override
    public String getServiceClassName() {
        return FMLMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
