-- Example data for the start (stubs/start.sh): the licence number, a stock-taking sheet of unit 1
-- dated today and four cards, three of them of unit 1.
INSERT INTO toolSysLicencja VALUES ('P88-STW', '1234');
INSERT INTO stwInwWykaz VALUES (1, 'INW/1', CURRENT_TIMESTAMP, 1);
INSERT INTO stwKartoteka VALUES ('KS', 12, 'INW-12', 'F-0012', 'Krzesło', 'dąb', 'Pokój 2', 1),
    ('KS', 3, 'INW-3', 'F-0003', 'Biurko', 'sosna', 'Pokój 1', 1),
    ('MB', 7, 'INW-7', 'F-0007', 'Szafa', 'buk', 'Pokój 2', 1),
    ('KS', 5, 'INW-5', 'F-0005', 'Lampa', 'metal', 'Magazyn', 2);
