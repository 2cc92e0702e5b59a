-- The local account used by LOCAL mode, the external projects watcher and the CLI bridge.
-- Its password is 'admin', stored as the legacy SHA-256 hex that BasicAuthService rehashes with bcrypt at the first sign-in: change it.
INSERT INTO slk_member (name, email, access, registered, token, role, disabled)
VALUES ('admin', 'admin@localhost.local', 'ADMIN', TRUE, '', 'public', FALSE);

INSERT INTO slk_member_password (id, password, failures, locked)
SELECT id, '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918', 0, FALSE
FROM slk_member WHERE email = 'admin@localhost.local';
