// Stand-in for the messaging library's installations interface.
package unnamed;

public interface InstallationsApi
{
}
