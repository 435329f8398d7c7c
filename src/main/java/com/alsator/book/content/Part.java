/*
 * Describes the pieces a book sheet can be built from, as plain records that hold translation keys
 * rather than text. Format arguments are held as suppliers, so each is only computed when a reader
 * calls it. Each argsOrNone-style helper turns a missing supplier into an empty array. Compact
 * constructors copy every list with List.copyOf, so a record never shares a list its caller can
 * still change and never holds null elements. Grades and Grade also check their shape when they
 * are built, so a badly shaped table fails at once rather than when it is drawn.
 */
package com.alsator.book.content;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Supplier;

/**
 * With no permits clause, the sealed interface allows only the records declared in this same file
 * to implement it, so a switch over a Part can cover every case.
 */
public sealed interface Part {

	/**
	 * A picture of a specimen, with a heading and a caption; {@code tab} is optional and may be
	 * {@code null}.
	 */
	record Figure(String specimen, String headingKey, String captionKey, Tab tab) implements Part {
		/**
		 * The three-argument form leaves the tab null, for a picture that is not tied to any
		 * segment of a labelled row.
		 */
		public Figure(String specimen, String headingKey, String captionKey) {
			this(specimen, headingKey, captionKey, null);
		}
	}

	/** Which segment of a labelled row a picture is drawn with. */
	record Tab(int index, Supplier<List<String>> labels) {
		/** The labels upper-cased, as the picture shows them. */
		public List<String> names() {
			// The list is rebuilt on every call, and the supplier is asked again each time, so the
			// labels always reflect what the supplier returns now.
			List<String> names = new ArrayList<>();
			// Locale.ROOT keeps the upper-casing the same on every machine; a default locale such
			// as Turkish would change how the letter i is cased.
			for (String label : labels.get()) names.add(label.toUpperCase(Locale.ROOT));
			return names;
		}

		/** The label at {@code index}. */
		public String name() { return names().get(index); }
	}

	/** An annotated picture: one row per designated control of the specimen. */
	record Controls(String specimen, String headingKey, List<Control> rows) implements Part {
		public Controls {
			// List.copyOf gives an unmodifiable copy and throws on a null list or a null row, so
			// the rows cannot change after the part is built.
			rows = List.copyOf(rows);
		}

		public Controls(String specimen, List<Control> rows) {
			// A sheet that gives no heading of its own gets the shared designations heading.
			this(specimen, "create_stats.book.part.designations", rows);
		}
	}

	/**
	 * One control of the picture.
	 *
	 * <p>{@code keysKey} and {@code keysArgs} may be {@code null} when the control has no keys.
	 */
	record Control(String id, String nameKey, String functionKey, String keysKey, Supplier<Object[]> keysArgs) {
	}

	/** What the block does to the world. */
	record World(List<Gesture> rows) implements Part {
		public World {
			// The rows are copied here for the same reason as in Controls.
			rows = List.copyOf(rows);
		}
	}

	/** One thing done to the world, then what the world does back. */
	record Gesture(String gestureKey, String effectKey) {
	}

	/** The status words the block shows, and what each means. */
	record Status(String headingKey, List<Word> rows) implements Part {
		public Status {
			rows = List.copyOf(rows);
		}

		public Status(List<Word> rows) {
			// This is the default heading for a status table built from rows alone.
			this("create_stats.book.part.status_words", rows);
		}
	}

	/**
	 * One status word and its meaning.
	 *
	 * <p>{@code args} fills the word's pattern and may be {@code null}; {@code symptom} may be
	 * {@code null} when the word points at no fault.
	 */
	record Word(Mark mark, String wordKey, Supplier<Object[]> args, String meaningKey, Symptom symptom) {
		public Word(Mark mark, String wordKey, String meaningKey, Symptom symptom) {
			this(mark, wordKey, null, meaningKey, symptom);
		}

		/**
		 * A fresh empty array stands in for a missing supplier, so callers can format the word
		 * without checking for null.
		 */
		public Object[] argsOrNone() { return args == null ? new Object[0] : args.get(); }
	}

	/** A list of ratings, each a label and a value. */
	record Ratings(String headingKey, List<Rating> rows) implements Part {
		public Ratings {
			rows = List.copyOf(rows);
		}

		public Ratings(List<Rating> rows) {
			// This is the default heading for a ratings list built from rows alone.
			this("create_stats.book.part.ratings", rows);
		}
	}

	/** One rating, and its value filled by {@code args}. */
	record Rating(String labelKey, String valueKey, Supplier<Object[]> args) {
	}

	/** A table of figures; every row must have one cell per column. */
	record Grades(String headingKey, String noteKey, Supplier<Object[]> noteArgs, List<Cell> columns, List<Grade> rows) implements Part {
		public Grades {
			// The columns are copied before the check, so the widths compared are the ones the
			// record keeps.
			columns = List.copyOf(columns);
			rows = List.copyOf(rows);
			// Every row must match the column count. With 3 columns, a row of 2 cells throws "x
			// has 2 figures for 3 columns", where x is the row's itemId, which prints as null for
			// a label-only row.
			for (Grade row : rows) {
				if (row.cells().size() != columns.size()) {
					throw new IllegalArgumentException(row.itemId() + " has " + row.cells().size() + " figures for " + columns.size() + " columns");
				}
			}
		}
	}

	/**
	 * One row of a {@link Grades} table.
	 *
	 * <p>Either {@code itemId} or {@code labelKey} must be given.
	 */
	record Grade(String itemId, String labelKey, List<Cell> cells, Supplier<Object[]> labelArgs) {
		public Grade {
			// Copying the cells first means the size that Grades checks later cannot change
			// underneath it.
			cells = List.copyOf(cells);
			// The row can be named by its item, by its own label, or by both; only a row with
			// neither is refused.
			if (itemId == null && labelKey == null) {
				throw new IllegalArgumentException("a row with no item needs a name of its own");
			}
		}

		public Grade(String itemId, String labelKey, List<Cell> cells) {
			this(itemId, labelKey, cells, null);
		}

		/**
		 * This gives an empty array when the label needs no arguments.
		 */
		public Object[] labelArgsOrNone() { return labelArgs == null ? new Object[0] : labelArgs.get(); }
	}

	/** One figure, and what it is a figure of. */
	record Cell(String valueKey, Supplier<Object[]> args) {
	}

	/**
	 * A diagram of lines plotted up to {@code xMax}, with ticks along the axis.
	 *
	 * @param xMax    the right end of the axis
	 * @param ticks   labelled points along the axis
	 * @param unitKey the unit of the axis
	 * @param lines   the lines drawn, in order
	 */
	record Curve(
			String headingKey,
			String noteKey,
			Supplier<Object[]> noteArgs,
			double xMax,
			List<Tick> ticks,
			String unitKey,
			List<Line> lines
	) implements Part {
		public Curve {
			// Ticks and lines are frozen in the order given, and that order is the drawing order
			// the doc comment names.
			ticks = List.copyOf(ticks);
			lines = List.copyOf(lines);
		}
	}

	record Tick(double x, String labelKey, Supplier<Object[]> args) {
		/**
		 * This is a tick with a fixed label and no arguments.
		 */
		public Tick(double x, String labelKey) { this(x, labelKey, null); }
		/**
		 * This returns an empty array when the tick's label takes no arguments.
		 */
		public Object[] argsOrNone() { return args == null ? new Object[0] : args.get(); }
	}

	/** A line on a {@link Curve}, drawn in the given style. */
	record Line(String labelKey, DoubleUnaryOperator y, LineStyle style) {
	}

	/**
	 * This is the style a Line is drawn in on a Curve.
	 */
	enum LineStyle { SUBJECT, DOTTED, REFERENCE }

	/** A chain of blocks showing where the subject sits in a build. */
	record Application(String headingKey, List<Link> chain, String captionKey) implements Part {
		public Application {
			// The chain keeps its order, from the first block to the last.
			chain = List.copyOf(chain);
		}

		public Application(List<Link> chain, String captionKey) {
			// The default heading for an application chain is used here.
			this("create_stats.book.part.application", chain, captionKey);
		}
	}

	/** One link of the chain; {@code subject} marks the one the sheet is about. */
	record Link(String itemId, String labelKey, boolean subject) {
	}

	/** A symptom, the steps to check it, and where the checks end; {@code endNoteKey} may be {@code null}. */
	record Faults(
			Symptom symptom,
			String symptomKey,
			List<Step> steps,
			String endKey, String endNoteKey, boolean endCause
	) implements Part {
		public Faults {
			// The checks are kept in the order given.
			steps = List.copyOf(steps);
		}
	}

	/** One check, and what a yes means; {@code yesNoteKey} may be {@code null}. */
	record Step(String questionKey, String yesKey, String yesNoteKey) {
	}

	/** Other sheets worth reading. */
	record SeeAlso(List<String> sheetIds) implements Part {
		public SeeAlso {
			// The sheet ids are kept in the order given.
			sheetIds = List.copyOf(sheetIds);
		}
	}

	/** An aside. The {@code key} may hold {@code %s} and {@code args} feeds them. */
	record Note(NoteKind kind, String key, Supplier<Object[]> args) implements Part {
		/**
		 * This is a note with no arguments.
		 */
		public Note(NoteKind kind, String key) { this(kind, key, null); }
		/**
		 * This returns an empty array when the note key has no %s slots to fill.
		 */
		public Object[] argsOrNone() { return args == null ? new Object[0] : args.get(); }
	}

	enum NoteKind { NOTE, CAUTION, REQUIRES }

	/**
	 * A headed interruption: a rule carrying a short title.
	 *
	 * <p>{@code bandKey} may hold {@code %s} slots and {@code bandArgs} fills them.
	 */
	record Break(String bandKey, Supplier<Object[]> bandArgs, boolean left) implements Part {
		/**
		 * The short form has no arguments and sets left to false.
		 */
		public Break(String bandKey) { this(bandKey, null, false); }
		/**
		 * This returns an empty array when the band key has no slots to fill.
		 */
		public Object[] argsOrNone() { return bandArgs == null ? new Object[0] : bandArgs.get(); }
	}

	/** A run of instructions under a heading. */
	record Steps(String headingKey, List<Instruction> steps) implements Part {
		/**
		 * The instructions are kept in the order given and cannot change afterwards.
		 */
		public Steps { steps = List.copyOf(steps); }
	}

	/** One instruction, about {@code itemId}, with {@code argKeys} filling its text. */
	record Instruction(String textKey, String itemId, List<String> argKeys) {
		/**
		 * Copying argKeys makes it unmodifiable and rejects null keys, so the two-argument form's
		 * List.of() is never null.
		 */
		public Instruction { argKeys = List.copyOf(argKeys); }
		public Instruction(String textKey, String itemId) { this(textKey, itemId, List.of()); }
	}

	/**
	 * A term and its meaning.
	 *
	 * @param meaningKey the meaning, {@code %s}-aware like {@link Note} and fed by {@code args}
	 */
	record Term(String termKey, String meaningKey, Supplier<Object[]> args) {
		/**
		 * This is a term whose meaning takes no arguments.
		 */
		public Term(String termKey, String meaningKey) { this(termKey, meaningKey, null); }
	}

	/** A list of terms and their meanings; {@code alphabetical} marks a sorted list. */
	record Terms(String headingKey, List<Term> rows, boolean alphabetical) implements Part {
		public Terms {
			// The rows are kept in the order given; the alphabetical flag only marks them as
			// sorted and does not sort them.
			rows = List.copyOf(rows);
		}
	}

	/** A part that carries only its heading. */
	record Marks(String headingKey) implements Part {
	}

	/** One item the book does not list, and the line said about it. */
	record Unlisted(String itemId, boolean retired, String lineKey) {
	}

	/** Items the player can find but the book does not cover. */
	record Retired(List<Unlisted> rows) implements Part {
		/**
		 * The entries are copied into a list that cannot change.
		 */
		public Retired { rows = List.copyOf(rows); }
	}

	/** The index of symptoms. Carries no list of its own. */
	record FaultIndex() implements Part {
	}

	/** The A to Z index. Carries no list of its own. */
	record AtoZ() implements Part {
	}

	/** A pointer to the Ponder scene of an item. */
	record Ponder(String itemId) implements Part {
	}

	/** The recipes an item is made by, read by path. */
	record Made(String headingKey, String noteKey, List<String> recipes) implements Part {
		/**
		 * This explicit canonical constructor only copies recipes; the two keys are stored as
		 * given.
		 */
		public Made(String headingKey, String noteKey, List<String> recipes) {
			this.headingKey = headingKey;
			this.noteKey = noteKey;
			this.recipes = List.copyOf(recipes);
		}
	}
}
