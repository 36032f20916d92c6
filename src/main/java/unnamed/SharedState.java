/*
 * Untyped slots through which a handler shares its parked call and helpers with the callbacks that
 * finish its work later.
 */
package unnamed;

/**
 * Mutable state shared by a handler and the callbacks that finish its work later. The export
 * channel keeps its pending CallResult in listener, the Activity in owner, the print WebView in
 * view and the content to save in data.
 */
public final class SharedState
{
    public Object listener;
    public Object owner;
    public Object view;
    public Object data;
}
