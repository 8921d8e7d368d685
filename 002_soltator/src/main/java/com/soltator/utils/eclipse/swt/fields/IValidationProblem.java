/*
 * Defines a validation problem as a description, optionally with start and end positions in the
 * checked source, plus simple value classes for both forms.
 */
package com.soltator.utils.eclipse.swt.fields;

public interface IValidationProblem {
	public String getDescription();
	
	/** for errors where the source position(s) can be identified */ 
	public interface IWithRange extends IValidationProblem {
		public int getSourceStart();
		public int getSourceEnd();
	}
	
	public class ValidationProblem implements IValidationProblem {
		private final String description;

		public ValidationProblem(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}
	
	public class ValidationProblemWithRange extends ValidationProblem implements IWithRange {
		private int sourceStart;
		private int sourceEnd;

		/**
		 * Positions are stored as given; nothing checks that start precedes end or lies within the
		 * source.
		 */
		public ValidationProblemWithRange(String description, int startIndex, int endIndex) {
			super(description);
			this.sourceStart = startIndex;
			this.sourceEnd = endIndex;
		}

		public int getSourceEnd() {
			return sourceEnd;
		}

		public int getSourceStart() {
			return sourceStart;
		}
	}
}
