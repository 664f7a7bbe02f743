package tap.gocollect.Helpers;

/**
 * Gson model of one entry of the search response's places list. No field of it is read.
 */
public class Place {
}
