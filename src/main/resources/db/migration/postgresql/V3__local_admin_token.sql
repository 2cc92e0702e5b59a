-- The local admin was seeded with the empty token, which let an empty API key sign in as that admin.
-- Give it a random one, of the form UsersService.createToken makes: sl_token: and 64 hex characters.
UPDATE slk_member SET token = 'sl_token:' || replace(gen_random_uuid()::text || gen_random_uuid()::text, '-', '')
WHERE email = 'admin@localhost.local' AND token = '';
