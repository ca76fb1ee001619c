session.send({ name: 'world', mood: 'HAPPY' });
session.pop()
