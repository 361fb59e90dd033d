// Stand-in for the host: the deployed modules, their spaces and endpoints, keyed by hash.
package org.dorvitor.ext.system.representation;

public interface IRepDeployedModules {
    String hashForComponent(Object aComponent);

    Object componentForHash(String aHash);

    String hashForClass(Class aClass);

    IModuleMetadata metadataForHash(String aHash);

    interface IModuleMetadata {
        String getName();
    }
}
