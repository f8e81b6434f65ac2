// Stand-in for the Paper API: what plugin.yml says of a plug-in.
package io.papermc.paper.plugin.configuration;

import java.util.List;

public interface PluginMeta {

    String getVersion();

    List<String> getAuthors();
}
