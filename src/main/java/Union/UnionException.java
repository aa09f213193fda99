/*
 * Checked exception whose message names which JnkyServer step failed.
 */
package Union;

public class UnionException extends Exception {

    public UnionException() {
        super();
    }

    public UnionException(String message) {
        super(message);
    }
}
