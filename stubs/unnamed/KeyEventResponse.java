// Stand-in for the UI engine's key event API: told whether the host handled a key event.
package unnamed;

public interface KeyEventResponse
{
    void onResult(boolean handled);
}
