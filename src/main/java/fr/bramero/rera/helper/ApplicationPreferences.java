/*
 * Wraps one process-wide SharedPreferences. The protected constructor installs it in a static
 * field, and every later instance built with the public constructor reads from it directly while
 * batching its own writes in a lazily made editor. Writes made through the setters are neither
 * stored nor seen by the getters until commit() is called on the same instance.
 */
package fr.bramero.rera.helper;

import android.content.SharedPreferences;

public class ApplicationPreferences {
    /**
     * Static, so installing a new store through the protected constructor switches every existing
     * instance to it as well.
     */
    private static SharedPreferences prefs;
	private static String EMPTY = "";

    private SharedPreferences.Editor editor;

    /**
     * Requires the shared preferences to have been set beforehand through
     * {@link #ApplicationPreferences(SharedPreferences)}.
     */
    public ApplicationPreferences() {
        // Fails when no instance has yet been built with a store, since every getter would
        // otherwise dereference a null field.
        if (prefs == null) {
            throw new IllegalStateException();
        }
    }

    protected ApplicationPreferences(final SharedPreferences prefs) {
        if (prefs == null) {
            throw new IllegalArgumentException();
        }

        ApplicationPreferences.prefs = prefs;
    }

	public String getString(final String key) {
		return (prefs.getString(key, EMPTY));
	}

	public String getString(final String key, final String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

    public void setString(final String key, final String value) {
        this.getEditor().putString(key, value);
    }

    /**
     * Each instance keeps one editor from its first write until commit(), so a chain of setters
     * lands in a single batch.
     */
    protected SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = prefs.edit();
        }

        return editor;
    }

    public void commit() {
        SharedPreferences.Editor e = editor;

        // The field is cleared first so the next setter opens a fresh editor; with no pending
        // writes e is null and nothing is stored.
        editor = null;
        if (e != null) {
            e.commit();
        }
    }

    ////////////////////////////////////////////////////////////
    //
    //           wrappers for android.content.SharedPreferences
    //
	////////////////////////////////////////////////////////////

	public boolean contains(final String key) {
		return prefs.contains(key);
	}

	public boolean getBoolean(final String key) {
		return prefs.getBoolean(key, false);
	}

	public boolean getBoolean(final String key, final boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public ApplicationPreferences setBoolean(final String key, final boolean value) {
		this.getEditor().putBoolean(key, value);
		return this;
	}

	public long getLong(final String key, final long defaultValue) {
		return prefs.getLong(key, defaultValue);
	}

	public ApplicationPreferences setLong(final String key, final long value) {
		this.getEditor().putLong(key, value);
		return this;
	}

	public int getInt(final String key, final int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	public ApplicationPreferences setInt(final String key, final int value) {
		this.getEditor().putInt(key, value);
		return this;
	}

	public ApplicationPreferences remove(final String key) {
		this.getEditor().remove(key);
		return this;
	}
}
