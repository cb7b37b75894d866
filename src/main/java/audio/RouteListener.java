package audio;

/** Told when the audio output route changes. */
public interface RouteListener {
}
