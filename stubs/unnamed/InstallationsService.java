// Stand-in for the messaging library's installations service.
package unnamed;

public final class InstallationsService implements InstallationsApi
{
    public final InstallationStore persistedStore;

    public InstallationsService(InstallationStore persistedStore) {
        this.persistedStore = persistedStore;
    }
}
