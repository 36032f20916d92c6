// Stand-in for a coroutine's completable deferred, handing on to the JDK's CompletableFuture.
package unnamed;

import java.util.concurrent.CompletableFuture;

public final class CompletionHolder
{
    public final CompletableFuture<Object> completion = new CompletableFuture<>();
}
