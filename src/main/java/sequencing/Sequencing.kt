/*
 * A sequencer marker type and the three states a future can be in.
 */
package sequencing

class ConcurrentSequencer

enum class FutureState { PENDING, CREATING, CREATED }
