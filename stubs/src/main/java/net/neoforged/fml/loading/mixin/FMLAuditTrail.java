// Stand-in for FML's Mixin audit trail: remembers which mixin was applied to which class.
package net.neoforged.fml.loading.mixin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.service.IMixinAuditTrail;

public class FMLAuditTrail implements IMixinAuditTrail {
    private static final Map<String, List<String>> APPLIED = new ConcurrentHashMap<>();

    @Override
    public void onApply(String className, String mixinName) {
        APPLIED.computeIfAbsent(className, name -> Collections.synchronizedList(new ArrayList<>())).add(mixinName);
    }

    @Override
    public void onPostProcess(String className) {
    }

    @Override
    public void onGenerate(String className, String generatorName) {
    }

    // The mixins applied so far, by target class name (dotted).
    public static Map<String, List<String>> applied() {
        Map<String, List<String>> copy = new java.util.TreeMap<>();
        APPLIED.forEach((target, mixins) -> copy.put(target, List.copyOf(mixins)));
        return copy;
    }
}
