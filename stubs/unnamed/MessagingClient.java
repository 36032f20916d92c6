// Stand-in for the messaging library's client, which no registry here serves. Tokens are made
// here from the stored installation id instead of by a server.
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public final class MessagingClient
{
    public final InstallationsApi installations;

    public MessagingClient(InstallationsApi installations) {
        this.installations = installations;
    }

    // A missing installation file gets a new id, stored before the token is made from it.
    public TaskResult fetchToken() {
        // The task is already finished when returned and the file is read on the calling thread,
        // while the library's token call completes later in the background.
        File file = ((InstallationsService) installations).persistedStore.getDataFile();
        try {
            if (!file.exists())
                Files.write(file.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            String id = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return new TaskResult(true, "token:" + id, null);
        } catch (IOException e) {
            return new TaskResult(false, null, e);
        }
    }
}
