-- Nordic database, version 1. Run by initializeSchemaV1: the first three statements and the
-- final COMMIT are its wrapper, and the script stamps user_version itself.
PRAGMA foreign_keys = ON;
PRAGMA synchronous = FULL;
BEGIN;

CREATE TABLE rider (
    rider_id TEXT PRIMARY KEY,
    display_name TEXT NOT NULL,
    units TEXT NOT NULL CHECK (units IN ('metric', 'imperial')),
    weekly_goal_minutes INTEGER CHECK (weekly_goal_minutes BETWEEN 1 AND 10080),
    created_utc_ms INTEGER NOT NULL
);

-- One row; deleting the last selected rider clears the selection.
CREATE TABLE console (
    singleton INTEGER PRIMARY KEY CHECK (singleton = 1),
    last_rider_id TEXT REFERENCES rider(rider_id) ON DELETE SET NULL
);
INSERT INTO console(singleton) VALUES (1);

CREATE TABLE app (
    app_id TEXT PRIMARY KEY,
    package_name TEXT NOT NULL UNIQUE,
    signer_sha256 BLOB NOT NULL,
    highest_verified_build INTEGER NOT NULL,
    acquired_utc_ms INTEGER,
    verified_title TEXT,
    revoked INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE app_capability (
    app_id TEXT NOT NULL REFERENCES app(app_id) ON DELETE CASCADE,
    capability TEXT NOT NULL,
    PRIMARY KEY (app_id, capability)
);

-- Stored results of idempotent operations; they go with their rider.
CREATE TABLE receipt (
    rider_id TEXT NOT NULL REFERENCES rider(rider_id) ON DELETE CASCADE,
    app_id TEXT NOT NULL,
    operation_id TEXT NOT NULL,
    request_sha256 BLOB NOT NULL,
    committed_utc_ms INTEGER NOT NULL,
    result BLOB NOT NULL,
    PRIMARY KEY (rider_id, app_id, operation_id)
);

CREATE TABLE progress (
    rider_id TEXT NOT NULL REFERENCES rider(rider_id) ON DELETE CASCADE,
    app_id TEXT NOT NULL,
    schema_version INTEGER NOT NULL,
    revision INTEGER NOT NULL,
    body BLOB NOT NULL,
    home_summary TEXT,
    updated_utc_ms INTEGER NOT NULL,
    PRIMARY KEY (rider_id, app_id)
);

-- open_slot is 1 for the one open workout and NULL otherwise.
CREATE TABLE workout (
    workout_id TEXT PRIMARY KEY,
    rider_id TEXT NOT NULL REFERENCES rider(rider_id) ON DELETE CASCADE,
    origin_app_id TEXT NOT NULL,
    started_utc_ms INTEGER NOT NULL,
    start_offset_minutes INTEGER NOT NULL,
    ended_utc_ms INTEGER,
    state TEXT NOT NULL CHECK (state IN ('recording', 'paused', 'interrupted', 'ended')),
    open_slot INTEGER UNIQUE CHECK (open_slot = 1),
    revision INTEGER NOT NULL,
    calculation_version INTEGER NOT NULL,
    demo INTEGER NOT NULL DEFAULT 0,
    recording_ms INTEGER NOT NULL DEFAULT 0,
    paused_ms INTEGER NOT NULL DEFAULT 0,
    active_ms INTEGER NOT NULL DEFAULT 0,
    cadence_coverage_ms INTEGER NOT NULL DEFAULT 0,
    power_coverage_ms INTEGER NOT NULL DEFAULT 0,
    work_millijoules INTEGER
);
CREATE INDEX workout_rider_start ON workout(rider_id, started_utc_ms);

CREATE TABLE workout_part (
    workout_id TEXT NOT NULL REFERENCES workout(workout_id) ON DELETE CASCADE,
    part_no INTEGER NOT NULL,
    rider_id TEXT NOT NULL,
    app_id TEXT NOT NULL,
    app_build INTEGER NOT NULL,
    activity_key TEXT,
    input_mode TEXT NOT NULL,
    app_title TEXT NOT NULL,
    label TEXT NOT NULL,
    outcome TEXT NOT NULL CHECK (outcome IN ('open', 'completed', 'retired', 'interrupted')),
    result_schema INTEGER,
    result_body BLOB,
    PRIMARY KEY (workout_id, part_no)
);

-- Each attribution change: from here on, time belongs to part_no (NULL between activities).
CREATE TABLE workout_boundary (
    workout_id TEXT NOT NULL REFERENCES workout(workout_id) ON DELETE CASCADE,
    boundary_no INTEGER NOT NULL,
    kind TEXT NOT NULL CHECK (kind IN ('between', 'paused', 'activity')),
    part_no INTEGER,
    elapsed_at_ms INTEGER NOT NULL,
    active_at_ms INTEGER NOT NULL,
    PRIMARY KEY (workout_id, boundary_no)
);

CREATE TABLE activity_marker (
    workout_id TEXT NOT NULL REFERENCES workout(workout_id) ON DELETE CASCADE,
    part_no INTEGER NOT NULL,
    marker_no INTEGER NOT NULL,
    elapsed_at_ms INTEGER NOT NULL,
    label TEXT NOT NULL,
    duration_ms INTEGER,
    PRIMARY KEY (workout_id, part_no, marker_no)
);

CREATE TABLE observation_batch (
    workout_id TEXT NOT NULL REFERENCES workout(workout_id) ON DELETE CASCADE,
    batch_no INTEGER NOT NULL,
    source_id TEXT NOT NULL,
    stream_epoch TEXT NOT NULL,
    first_sequence INTEGER NOT NULL,
    elapsed_at_ms INTEGER NOT NULL,
    encoding INTEGER NOT NULL,
    sample_count INTEGER NOT NULL,
    samples BLOB NOT NULL,
    PRIMARY KEY (workout_id, batch_no)
);

-- One span a boundary: from it to the next boundary, or to the workout's current totals.
CREATE VIEW workout_span AS
SELECT b.workout_id, b.boundary_no, b.kind, b.part_no,
    COALESCE(n.active_at_ms, w.active_ms) - b.active_at_ms AS active_ms,
    COALESCE(n.elapsed_at_ms, w.recording_ms + w.paused_ms) - b.elapsed_at_ms AS elapsed_ms
FROM workout_boundary b
JOIN workout w ON w.workout_id = b.workout_id
LEFT JOIN workout_boundary n ON n.workout_id = b.workout_id AND n.boundary_no = b.boundary_no + 1;

PRAGMA user_version = 1;
COMMIT;
