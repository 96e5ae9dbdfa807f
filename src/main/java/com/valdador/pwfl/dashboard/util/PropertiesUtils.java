package com.valdador.pwfl.dashboard.util;

import com.valdador.plugin.dashboard.gadget.Property;

import org.springframework.util.Assert;

/**
 * Static helpers only; declared abstract, so it is never instantiated directly.
 */
public abstract class PropertiesUtils {

	/**
	 * Creates and returns a view of {@code property} that's not editable
	 * and which behavior to methods that change value and editability
	 * depends on {@link UnmodifiableProperty} behavior.
	 * 
	 * @param property {@link Property} to be wrapped, must not be {@code null}
	 * @return unmodifiable view of the property
	 */
	public static Property<?> unmodifiableProperty(Property<?> property) {
		Assert.notNull(property,"Property must not be null");
		return new UnmodifiableProperty(property);
	}
	
	/**
	 * Uses the raw Property type so one wrapper can stand in for any Property<?> passed to
	 * unmodifiableProperty.
	 */
	static class UnmodifiableProperty implements Property {

		private Property original;
		
		/**
		 * Creates unmodifiable {@link Property} that delegates to {@code original} behavior.
		 * Getters other than {@link #isEditable()} are delegated to {@code original} property,
		 * {@link #isEditable()} always returns {@code false}.
		 * Methods {@link #setValue(Object)}, {@link #setRawValue(String)} and {@link #setEditable(boolean)}
		 * always throw {@link UnsupportedOperationException}.
		 * 
		 * @param original property to be delegated, must not be {@code null}
		 */
		public UnmodifiableProperty(Property original) {
			// No null check here; unmodifiableProperty asserts non-null before calling this
			// constructor.
			this.original = original;
		}
		
		@Override
		public void  setRawValue(String rawValue) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void  setValue(Object raw) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String  getName() {
			return original.getName();
		}

		@Override
		public String  getType() {
			return original.getType();
		}

		@Override
		public boolean isEditable() {
			return false;
		}

		@Override
		public Object  getValue() {
			return original.getValue();
		}

		@Override
		public String  getRawValue() {
			return original.getRawValue();
		}

		@Override
		public Property copy() {
			// Returns the original's copy without wrapping it, so the copy does not carry this
			// view's read-only behaviour.
			return original.copy();
		}

		@Override
		public void setEditable(boolean editable) {
			throw new UnsupportedOperationException();
		}
	}
}
