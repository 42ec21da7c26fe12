package dji.v5.ux.training.simulatorcontrol.model

/** Caller-owned labels for simulator status fields. */
fun interface SimulatorStatusLabels {
    /**
     * Returns the label for a simulator status field.
     *
     * @param field Semantic status field identifier.
     * @return Label to display for [field].
     */
    fun label(field: SimulatorStatusField): String
}
