"""Writes the placeholder resources (flat-colour images, two pixel fonts, beeps, the strings of five languages)."""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# 5x7 glyphs: 7 rows per character, bit 0x10 is the leftmost column.
GLYPHS = {}
for line in r"""
! 04 04 04 04 04 00 04
" 0A 0A 00 00 00 00 00
# 0A 0A 1F 0A 1F 0A 0A
$ 04 0F 14 0E 05 1E 04
% 18 19 02 04 08 13 03
& 0C 12 14 08 15 12 0D
' 04 04 00 00 00 00 00
( 02 04 08 08 08 04 02
) 08 04 02 02 02 04 08
* 00 04 15 0E 15 04 00
+ 00 04 04 1F 04 04 00
, 00 00 00 00 04 04 08
- 00 00 00 1F 00 00 00
. 00 00 00 00 00 0C 0C
/ 01 01 02 04 08 10 10
0 0E 11 13 15 19 11 0E
1 04 0C 04 04 04 04 0E
2 0E 11 01 02 04 08 1F
3 1F 02 04 02 01 11 0E
4 02 06 0A 12 1F 02 02
5 1F 10 1E 01 01 11 0E
6 06 08 10 1E 11 11 0E
7 1F 01 02 04 08 08 08
8 0E 11 11 0E 11 11 0E
9 0E 11 11 0F 01 02 0C
: 00 0C 0C 00 0C 0C 00
; 00 0C 0C 00 0C 04 08
< 02 04 08 10 08 04 02
= 00 00 1F 00 1F 00 00
> 08 04 02 01 02 04 08
? 0E 11 01 02 04 00 04
@ 0E 11 01 0D 15 15 0E
A 0E 11 11 11 1F 11 11
B 1E 11 11 1E 11 11 1E
C 0E 11 10 10 10 11 0E
D 1C 12 11 11 11 12 1C
E 1F 10 10 1E 10 10 1F
F 1F 10 10 1E 10 10 10
G 0E 11 10 17 11 11 0F
H 11 11 11 1F 11 11 11
I 0E 04 04 04 04 04 0E
J 07 02 02 02 02 12 0C
K 11 12 14 18 14 12 11
L 10 10 10 10 10 10 1F
M 11 1B 15 15 11 11 11
N 11 11 19 15 13 11 11
O 0E 11 11 11 11 11 0E
P 1E 11 11 1E 10 10 10
Q 0E 11 11 11 15 12 0D
R 1E 11 11 1E 14 12 11
S 0F 10 10 0E 01 01 1E
T 1F 04 04 04 04 04 04
U 11 11 11 11 11 11 0E
V 11 11 11 11 11 0A 04
W 11 11 11 15 15 15 0A
X 11 11 0A 04 0A 11 11
Y 11 11 11 0A 04 04 04
Z 1F 01 02 04 08 10 1F
[ 0E 08 08 08 08 08 0E
\ 10 10 08 04 02 01 01
] 0E 02 02 02 02 02 0E
^ 04 0A 11 00 00 00 00
_ 00 00 00 00 00 00 1F
` 08 04 02 00 00 00 00
a 00 00 0E 01 0F 11 0F
b 10 10 16 19 11 11 1E
c 00 00 0E 10 10 11 0E
d 01 01 0D 13 11 11 0F
e 00 00 0E 11 1F 10 0E
f 06 09 08 1C 08 08 08
g 00 0F 11 11 0F 01 0E
h 10 10 16 19 11 11 11
i 04 00 0C 04 04 04 0E
j 02 00 06 02 02 12 0C
k 10 10 12 14 18 14 12
l 0C 04 04 04 04 04 0E
m 00 00 1A 15 15 11 11
n 00 00 16 19 11 11 11
o 00 00 0E 11 11 11 0E
p 00 00 1E 11 1E 10 10
q 00 00 0D 13 0F 01 01
r 00 00 16 19 10 10 10
s 00 00 0E 10 0E 01 1E
t 08 08 1C 08 08 09 06
u 00 00 11 11 11 13 0D
v 00 00 11 11 11 0A 04
w 00 00 11 11 15 15 0A
x 00 00 11 0A 04 0A 11
y 00 00 11 11 0F 01 0E
z 00 00 1F 02 04 08 1F
{ 02 04 04 08 04 04 02
| 04 04 04 04 04 04 04
} 08 04 04 02 04 04 08
~ 00 00 08 15 02 00 00
""".strip().splitlines():
    GLYPHS[line[0]] = [int(v, 16) for v in line[2:].split()]


def png(w, h, rows):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes(row) for row in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def flat(w, h, rgb):
    return png(w, h, [bytes.fromhex(rgb + 'FF') * w] * h)


def glyph_sheet(w, h, placed):
    """placed: (char, x, y) triples; white 5x7 glyphs on a transparent background."""
    rows = [bytearray(w * 4) for _ in range(h)]
    for ch, x, y in placed:
        for dy, bits in enumerate(GLYPHS.get(ch, [])):
            for dx in range(5):
                if bits & (0x10 >> dx):
                    rows[y + dy][(x + dx) * 4:(x + dx) * 4 + 4] = b'\xff\xff\xff\xff'
    return png(w, h, rows)


def pack(base, records):
    start = 39 + 4 * len(records)
    offsets, pos = [], start
    for r in records:
        offsets.append(pos)
        pos += 4 + len(r)
    body = struct.pack('>i', base) + b''.join(struct.pack('>i', o) for o in offsets)
    body += b''.join(struct.pack('>i', len(r)) + r for r in records)
    return struct.pack('>i', len(body)) + bytes(31) + body


def wav(notes):
    """notes: (frequency Hz or 0 for a rest, seconds); 8-bit unsigned mono PCM at 8000 Hz."""
    data = bytearray()
    for freq, secs in notes:
        n = int(8000 * secs)
        for i in range(n):
            env = min(1.0, i / 80.0, (n - i) / 240.0)
            s = math.sin(2 * math.pi * freq * i / 8000) if freq else 0.0
            data.append(128 + int(90 * env * s))
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', 16) + fmt + b'data' + struct.pack('<I', len(data)) + data
    return b'RIFF' + struct.pack('<I', len(body)) + body


# (entry, width, height, colour); packs hold consecutive entries.
PACKS = {
    4: [(8, 8, 8, '51639A'), (9, 8, 8, '3A4A7A'), (10, 8, 8, '5A6CA3'), (11, 8, 8, '3A4A7A'),
        (12, 8, 8, '51639A'), (13, 8, 8, '3A4A7A'), (14, 8, 8, '5A6CA3'), (15, 8, 8, '3A4A7A'),
        (16, 16, 16, '10182A'), (17, 8, 8, 'F0C040'), (18, 16, 16, '2E7D5B'),
        (19, 48, 48, 'E57373'), (20, 48, 48, '64B5F6'), (21, 48, 48, '81C784'),
        (22, 32, 16, 'FFB74D'), (23, 240, 32, '7B2D7B'), (24, 120, 14, '1565C0'),
        (25, 108, 24, None), (26, 32, 8, 'FFD54F')],
    10: [(27, 16, 16, 'FFEB3B'), (28, 240, 200, '3E5C76'), (29, 160, 48, '5D4037'),
         (30, 140, 80, 'F5F0E6'), (31, 96, 20, 'B3E5FC'), (32, 100, 14, 'C8E6C9'),
         (33, 32, 16, 'FF8A65'), (34, 32, 16, 'FFD180'), (35, 64, 32, 'EF5350')],
    11: [(36, 16, 16, 'FFF176'), (37, 240, 188, '2F5D3A'), (38, 16, 16, '8D6E63'),
         (39, 16, 16, 'A1887F'), (40, 16, 16, 'BCAAA4'), (41, 16, 16, 'D7CCC8'),
         (42, 48, 64, 'FFE0B2'), (43, 64, 32, 'A0522D'), (44, 80, 8, 'FFF59D'),
         (45, 16, 8, '80DEEA'), (46, 48, 12, 'CE93D8'), (47, 32, 8, 'F48FB1'),
         (48, 144, 64, 'FFCC80')],
    12: [(49, 16, 16, 'FFE082'), (50, 274, 282, '4E342E'), (51, 11, 9, 'FAFAFA'),
         (52, 11, 9, 'EF9A9A'), (53, 32, 24, '6D4C41'), (54, 68, 34, 'FF7043'),
         (55, 11, 10, 'FFEE58'), (56, 11, 9, 'E0E0E0'), (57, 11, 9, 'E57373'),
         (58, 60, 8, 'B2DFDB'), (59, 24, 16, 'ECEFF1'), (60, 24, 16, 'FFCDD2')],
    13: [(61, 64, 36, '37474F'), (62, 32, 32, '546E7A'), (63, 60, 24, '4DB6AC'),
         (64, 50, 32, '7986CB'), (65, 48, 12, 'FFB300'), (66, 40, 10, '4FC3F7'),
         (67, 48, 22, 'AED581'), (68, 72, 12, 'FFFDE7'), (69, 96, 16, 'FFF8E1')],
    20: [(70, 240, 80, '263238')],
}

ROOT_IMAGES = [('logo.png', 120, 60, 'E1BEE7'), ('splash.png', 160, 120, '5C6BC0'),
               ('softkey.png', 200, 20, '90CAF9'), ('warning_landscape.png', 160, 40, 'FFCA28'),
               ('WapLink1.png', 160, 120, '26A69A'), ('NoWapLink1.png', 160, 120, 'BDBDBD')]

C, D, E, F, G, A, B = 523, 587, 659, 698, 784, 880, 988
SOUNDS = [
    [(C, .18), (E, .18), (G, .18), (E, .18), (F, .18), (A, .18), (G, .18), (0, .14)],  # 1 menu tune, loops
    [(C, .1), (E, .1), (G, .18)],        # 2 game start
    [(G, .1), (A, .1), (B, .1), (2 * C, .2)],  # 3 win
    [(E, .15), (D, .15), (C, .1)],       # 4 computer won
    [(A, .08), (2 * C, .08)],            # 5 sound on / capture
    [(G, .1)],                           # 6 checker moved / prisoner home
    [(B, .04), (0, .03), (G, .04), (0, .03), (E, .06)],  # 7 dice thrown
]

LANGUAGES = [('EN', 'English'), ('FR', 'Francais'), ('DE', 'Deutsch'), ('ES', 'Espanol'), ('IT', 'Italiano')]
UNUSED = (5, 8, 11, 12, 25, 26, 27, 30, 31, 32, 38, 40, 41, 42)

# Per language: the texts of the ids that are read, in id order (6 .. 58, 67 .. 94), then the
# patterns of ids 59-62 ("CPU n is playing") and 63-66 (the computers' names: A-Z, digits, space).
TEXTS = {
    'EN': (['More games', 'Play', 'Options', 'Exit', 'Continue saved game?', 'Are you sure?', 'About', 'Language',
            'No', 'Yes', 'Sound on', 'Sound off', 'Scores', 'Three dice games: Yams, Ludo and Backgammon.',
            'Main menu', 'High scores', 'Resume', 'Change game', 'Press OK', 'Yams', 'Ludo', 'Backgammon', 'Help',
            'Controls', 'Ones', 'Twos', 'Threes', 'Fours', 'Fives', 'Sixes', 'Maximum', 'Minimum', 'Four of a kind',
            'Full house', 'Small straight', 'Large straight', 'Yams', 'Press OK to roll', 'Choose a die to roll again',
            'Choose dice to keep', 'Players', 'Computers', 'Winner:', 'points', 'loses to ', '.', 'points (gammon)',
            'loses a gammon to', '.', 'points (backgammon)', 'loses a backgammon to ', 'Press OK to throw',
            'Bring this horse out', 'Move this horse', 'Capture!', 'Free this horse', 'No move, press OK',
            'Press OK to roll', 'Choose a checker', 'Choose where to move', 'Hit the checker', 'Enter from the bar',
            'Bear off', 'No move, press OK',
            'Ludo: throw a 6 to bring a horse out. Move round the board and into your lane. Landing on another '
            'horse captures it. First with four horses home wins.',
            'Yams: up to three throws per turn. Keep dice, then fill one of 13 boxes. The best total after 13 '
            'rounds wins.',
            'Backgammon: roll, move your checkers round and bear them all off first.',
            'Up/down: choose. Left/right: change. OK: select. Left soft key: back.'],
           'CPU %d is playing', 'CPU %d'),
    'FR': (['Plus de jeux', 'Jouer', 'Options', 'Quitter', 'Reprendre la partie ?', 'Etes-vous sur ?', 'A propos',
            'Langue', 'Non', 'Oui', 'Son actif', 'Son coupe', 'Scores',
            'Trois jeux de des : Yams, Petits chevaux et Backgammon.', 'Menu principal', 'Meilleurs scores',
            'Reprendre', 'Changer de jeu', 'Appuyez sur OK', 'Yams', 'Petits chevaux', 'Backgammon', 'Aide',
            'Commandes', 'As', 'Deux', 'Trois', 'Quatre', 'Cinq', 'Six', 'Maximum', 'Minimum', 'Carre', 'Full',
            'Petite suite', 'Grande suite', 'Yams', 'OK pour lancer', 'Choisissez un de a relancer',
            'Choisissez les des a garder', 'Joueurs', 'Ordinateurs', 'Gagnant :', 'points', 'perd contre ', '.',
            'points (gammon)', 'perd un gammon contre', '.', 'points (backgammon)', 'perd un backgammon contre ',
            'OK pour lancer le de', 'Sortir ce cheval', 'Avancer ce cheval', 'Capture !', 'Liberer ce cheval',
            'Aucun coup, OK', 'OK pour lancer', 'Choisissez une dame', 'Choisissez la case', 'Frapper la dame',
            'Entrer depuis la barre', 'Sortir la dame', 'Aucun coup, OK',
            'Petits chevaux : faites un 6 pour sortir un cheval. Faites le tour du plateau puis entrez dans votre '
            'couloir. Un cheval qui arrive sur un autre le capture. Le premier avec quatre chevaux arrives gagne.',
            "Yams : jusqu'a trois lancers par tour. Gardez des des, puis remplissez une des 13 cases. Le meilleur "
            'total apres 13 tours gagne.',
            'Backgammon : lancez les des, avancez vos dames et sortez-les toutes le premier.',
            'Haut/bas : choisir. Gauche/droite : changer. OK : valider. Touche gauche : retour.'],
           'ORDI %d joue', 'ORDI %d'),
    'DE': (['Mehr Spiele', 'Spielen', 'Optionen', 'Beenden', 'Spielstand fortsetzen?', 'Bist du sicher?', 'Info',
            'Sprache', 'Nein', 'Ja', 'Ton an', 'Ton aus', 'Punkte', 'Drei Wuerfelspiele: Yams, Ludo und Backgammon.',
            'Hauptmenue', 'Bestenliste', 'Weiter', 'Spiel wechseln', 'OK druecken', 'Yams', 'Ludo', 'Backgammon',
            'Hilfe', 'Steuerung', 'Einser', 'Zweier', 'Dreier', 'Vierer', 'Fuenfer', 'Sechser', 'Maximum', 'Minimum',
            'Viererpasch', 'Full House', 'Kleine Strasse', 'Grosse Strasse', 'Yams', 'OK zum Wuerfeln',
            'Waehle Wuerfel zum Neuwurf', 'Waehle Wuerfel zum Behalten', 'Spieler', 'Computer', 'Sieger:',
            'Punkte', 'verliert gegen ', '.', 'Punkte (Gammon)', 'verliert ein Gammon gegen', '.',
            'Punkte (Backgammon)', 'verliert ein Backgammon gegen ', 'OK zum Werfen', 'Diese Figur herausbringen',
            'Diese Figur ziehen', 'Geschlagen!', 'Diese Figur befreien', 'Kein Zug, OK druecken', 'OK zum Wuerfeln',
            'Waehle einen Stein', 'Waehle das Ziel', 'Stein schlagen', 'Von der Bar einsetzen', 'Abtragen',
            'Kein Zug, OK druecken',
            'Ludo: mit einer 6 kommt eine Figur heraus. Ziehe um das Brett und in deine Zielbahn. Wer auf einer '
            'anderen Figur landet, schlaegt sie. Wer zuerst vier Figuren im Ziel hat, gewinnt.',
            'Yams: bis zu drei Wuerfe pro Zug. Behalte Wuerfel, dann fuelle eines von 13 Feldern. Die beste Summe '
            'nach 13 Runden gewinnt.',
            'Backgammon: wuerfle, ziehe deine Steine um das Brett und trage sie als Erster alle ab.',
            'Hoch/runter: waehlen. Links/rechts: aendern. OK: bestaetigen. Linke Softtaste: zurueck.'],
           'CPU %d ist dran', 'CPU %d'),
    'ES': (['Mas juegos', 'Jugar', 'Opciones', 'Salir', 'Continuar la partida?', 'Estas seguro?', 'Acerca de',
            'Idioma', 'No', 'Si', 'Sonido si', 'Sonido no', 'Puntos', 'Tres juegos de dados: Yams, Ludo y Backgammon.',
            'Menu principal', 'Records', 'Continuar', 'Cambiar juego', 'Pulsa OK', 'Yams', 'Ludo', 'Backgammon',
            'Ayuda', 'Controles', 'Unos', 'Doses', 'Treses', 'Cuatros', 'Cincos', 'Seises', 'Maximo', 'Minimo',
            'Poker', 'Full', 'Escalera menor', 'Escalera mayor', 'Yams', 'Pulsa OK para tirar',
            'Elige un dado a relanzar', 'Elige los dados que guardas', 'Jugadores', 'Ordenadores',
            'Ganador:', 'puntos', 'pierde contra ', '.', 'puntos (gammon)', 'pierde un gammon contra', '.',
            'puntos (backgammon)', 'pierde un backgammon contra ', 'Pulsa OK para tirar', 'Saca esta ficha',
            'Mueve esta ficha', 'Captura!', 'Libera esta ficha', 'Sin jugada, pulsa OK', 'Pulsa OK para tirar',
            'Elige una ficha', 'Elige adonde mover', 'Golpea la ficha', 'Entra desde la barra', 'Sacar ficha',
            'Sin jugada, pulsa OK',
            'Ludo: saca un 6 para sacar una ficha. Da la vuelta al tablero y entra en tu pasillo. Caer sobre otra '
            'ficha la captura. Gana quien lleva primero sus cuatro fichas a casa.',
            'Yams: hasta tres tiradas por turno. Guarda dados y rellena una de las 13 casillas. Gana el mejor '
            'total tras 13 rondas.',
            'Backgammon: tira, mueve tus fichas por el tablero y sacalas todas antes que el rival.',
            'Arriba/abajo: elegir. Izquierda/derecha: cambiar. OK: aceptar. Tecla izquierda: volver.'],
           'CPU %d juega', 'CPU %d'),
    'IT': (['Altri giochi', 'Gioca', 'Opzioni', 'Esci', 'Riprendere la partita?', 'Sei sicuro?', 'Info', 'Lingua',
            'No', 'Si', 'Audio si', 'Audio no', 'Punteggi', 'Tre giochi di dadi: Yams, Ludo e Backgammon.',
            'Menu principale', 'Record', 'Riprendi', 'Cambia gioco', 'Premi OK', 'Yams', 'Ludo', 'Backgammon',
            'Aiuto', 'Comandi', 'Uno', 'Due', 'Tre', 'Quattro', 'Cinque', 'Sei', 'Massimo', 'Minimo', 'Poker',
            'Full', 'Scala minore', 'Scala maggiore', 'Yams', 'Premi OK per tirare', 'Scegli un dado da ritirare',
            'Scegli i dadi da tenere', 'Giocatori', 'Computer', 'Vincitore:', 'punti', 'perde contro ', '.',
            'punti (gammon)', 'perde un gammon contro', '.', 'punti (backgammon)', 'perde un backgammon contro ',
            'Premi OK per lanciare', 'Fai uscire questa pedina', 'Muovi questa pedina', 'Cattura!',
            'Libera questa pedina', 'Nessuna mossa, premi OK', 'Premi OK per tirare', 'Scegli una pedina',
            'Scegli dove muovere', 'Colpisci la pedina', 'Entra dalla barra', 'Porta fuori',
            'Nessuna mossa, premi OK',
            "Ludo: fai 6 per far uscire una pedina. Fai il giro del tabellone ed entra nella tua corsia. Chi "
            "arriva su un'altra pedina la cattura. Vince chi porta per primo a casa quattro pedine.",
            'Yams: fino a tre lanci per turno. Tieni dei dadi, poi riempi una delle 13 caselle. Vince il miglior '
            'totale dopo 13 turni.',
            'Backgammon: tira i dadi, muovi le tue pedine e portale tutte fuori per primo.',
            'Su/giu: scegli. Sinistra/destra: cambia. OK: conferma. Tasto sinistro: indietro.'],
           'CPU %d gioca', 'CPU %d'),
}


def strings(texts, playing, cpu):
    """Ids 0..94: the language names, 'Unused' where nothing reads, the computers, the texts in order."""
    rest = iter(texts)
    out = []
    for i in range(95):
        if i < 5:
            out.append(LANGUAGES[i][1])
        elif i in UNUSED:
            out.append('Unused')
        elif 59 <= i <= 62:
            out.append(playing % (i - 58))
        elif 63 <= i <= 66:
            out.append(cpu % (i - 62))
        else:
            out.append(next(rest))
    assert next(rest, None) is None
    return out


ALPHABET = ' \n' + ''.join(chr(c) for c in range(0x21, 0x7F))
TEXT_CHARSET = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ .-/:0123456789'


def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def main():
    for n, entries in PACKS.items():
        records = []
        for entry, w, h, colour in entries:
            if colour is None:  # 25/4: the 18x3 grid of 6x8 glyph cells
                records.append(glyph_sheet(w, h, [(c, 6 * (i % 18), 8 * (i // 18))
                                                  for i, c in enumerate(TEXT_CHARSET)]))
            else:
                records.append(flat(w, h, colour))
        write('res/data%d.res' % n, pack(entries[0][0], records))
    write('res/data.res', pack(1, [wav(notes) for notes in SOUNDS]))
    for name, w, h, colour in ROOT_IMAGES:
        write(name, flat(w, h, colour))

    sheet = glyph_sheet(96, 60, [(c, 6 * (i % 16), 10 * (i // 16) + 1) for i, c in enumerate(ALPHABET)])
    alpha = ALPHABET.encode('ascii')
    font = struct.pack('>H', len(alpha)) + alpha + struct.pack('>hh', 12, len(ALPHABET))
    for i in range(len(ALPHABET)):
        x, y = 6 * (i % 16), 10 * (i // 16)
        font += struct.pack('>BBBB', x, y, x + 6, y + 10)
    write('font.bin', font + struct.pack('>h', len(sheet)) + sheet)

    write('lang.ini', b''.join(code.encode('ascii') + b'\r\n' for code, _ in LANGUAGES))
    for code, _ in LANGUAGES:
        texts = strings(*TEXTS[code])
        lang = struct.pack('>H', len(texts))
        for t in texts:
            lang += struct.pack('>H', len(t)) + bytes(ALPHABET.index(c) for c in t)
        write('LG_' + code, lang)
    write('res/wrdat.res', bytes(68))

if __name__ == '__main__':
    main()
