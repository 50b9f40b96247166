// Stand-in for Fabric Loader's ModContainer: a loaded mod, answering from its fabric.mod.json.
package net.fabricmc.loader.api;

public record ModContainer(Metadata getMetadata) {
    public record Metadata(String getId, Version getVersion) {
    }

    public record Version(String getFriendlyString) {
    }
}
