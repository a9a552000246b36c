package dorriria.api.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Scopes form a chain POKE -> TEST -> MAIN; MAIN has no parent, which ends the recursion in
 * includes.
 */
public class Scope implements Comparable<Scope> {

	/**
	 * Filled by the constructor; the static fields below must come after it, since they register
	 * themselves here during class initialization.
	 */
	private static Map<String, Scope> scopes = new HashMap<>();

	// the main scope is the default used for productive code
	public static final Scope MAIN = new Scope(null, "main");

	// test is a scope for any code related to jUnit or other tests
	public static final Scope TEST = new Scope(MAIN, "test");

	// is a scope for poke-yoke, e.g. architectural patterns JUnit-Tests
	public static final Scope POKE = new Scope(TEST, "poke");

	/**
	 * Get a scope through static method in order to access only singleton instances
	 * 
	 * @param name name of scope to access
	 * @return reference to instance of {@link Scope}
	 */
	public static Scope get(String name) {
		// Only the three scopes declared here are ever registered, so any other name returns null.
		return scopes.get(name);
	}

	// the parent scope, is a special scope may not contain specific artifacts
	private final Scope parent;

	// the names identifies the scope
	private final String name;
	
	// private constructor, so only the scopes defined in this class may exist
	private Scope(Scope parent, String name) {
		this.parent = parent;
		this.name = name;
		// Registering by name means a second scope with the same name would replace the first in
		// the lookup map.
		scopes.put(name, this);
	}
	
	public String getName() {
		return name;
	}

	/**
	 * @return Scope is a parent scope, having different types of jars
	 */
	public Scope getParent() {
		return parent;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * Scope instances are singletons, so each scope will only be defined once
	 */
	@Override
	public boolean equals(Object o) {
		// Identity comparison is enough because no other instances can be created; hashCode still
		// agrees since equal instances share a name.
		return this == o;
	}

	/**
	 * @param scope subject to be checked
	 * @return true, if scope is this scope or a parent scope of this
	 */
	public boolean includes(Scope scope) {

		// when this scope is provided scope, so return true
		if(equals(scope)) return true;

		// when no more parent, then we are at top and return false
		if(parent == null) return false;

		// otherwise, let parent check it
		return parent.includes(scope);
	}

	@Override
	public int compareTo(Scope o) {
		// Ordering is alphabetical by name, not by parent chain, so "main" < "poke" < "test".
		return name.compareTo(o.name);
	}

    @Override
    public String toString() {
        return name;
    }
}
