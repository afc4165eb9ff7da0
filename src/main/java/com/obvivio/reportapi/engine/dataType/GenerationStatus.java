package com.obvivio.reportapi.engine.dataType;

/**
 * Outcome of the generation of a dashboard gadget.
 */
public enum GenerationStatus
{
	/** the gadget is generated */
	FINISHED,
	/** the wait for the gadget timed out */
	TIME_OUT,
	/** the generation was cancelled */
	CANCELED
}
