// Stand-in for the UI engine's plug-in binding, which the host hands in.
package unnamed;

public interface PluginBinding
{
}
