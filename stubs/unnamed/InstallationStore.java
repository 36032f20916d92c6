// Stand-in for the messaging library's persisted installation: the file that keeps the installation id.
package unnamed;

import java.io.File;

public final class InstallationStore
{
    private final File dataFile;

    public InstallationStore(File dataFile) {
        this.dataFile = dataFile;
    }

    public File getDataFile() {
        return dataFile;
    }
}
