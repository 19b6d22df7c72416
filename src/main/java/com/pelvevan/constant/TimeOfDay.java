package com.pelvevan.constant;

/**
 * The parts of a day that fares are kept for, each with the id that requests carry.
 */
public enum TimeOfDay {
	MORNING(1), AFTERNOON(2), EVENING(3), NIGHT(4);

	private final int id;

	TimeOfDay(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Null for an unknown id.
	 */
	public static TimeOfDay getTimeOfDayById(int id) {
		for (TimeOfDay timeOfDay : values()) {
			if (timeOfDay.id == id) {
				return timeOfDay;
			}
		}
		return null;
	}
}
